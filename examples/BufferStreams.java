import com.ibm.compat.ByteBufferArrayInputStream;
import com.ibm.compat.ByteBufferInputStream;
import com.ibm.compat.ByteSegment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Puts each word of the command line in its own ByteBuffer (the first one
 * direct), prints the SHA-256 of them all, reads them back as one stream and
 * shows that reading past the end of a ByteBufferInputStream gives -2.
 */
public class BufferStreams {

    public static void main(String[] args) throws IOException,
            NoSuchAlgorithmException {
        if (args.length == 0) {
            System.err.println("usage: BufferStreams WORD...");
            System.exit(2);
        }
        ByteBuffer[] buffers = new ByteBuffer[args.length];
        for (int i = 0; i < args.length; i++)
            buffers[i] = ByteSegment.toByteBuffer(
                    args[i].getBytes(StandardCharsets.UTF_8), i == 0);

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        ByteSegment segment = ByteSegment.fromBuffer(buffers[0]);
        for (ByteBuffer buffer : buffers)
            segment.updateDigest(md, buffer);
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest())
            hex.append(String.format("%02x", b));
        System.out.println("SHA-256: " + hex);

        ByteBufferArrayInputStream words = new ByteBufferArrayInputStream(
                buffers);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] chunk = new byte[4];
        int n;
        while ((n = words.read(chunk)) >= 0)
            text.write(chunk, 0, n);
        System.out.println("text: " + text.toString(StandardCharsets.UTF_8));

        ByteBufferInputStream in = new ByteBufferInputStream(
                ByteSegment.wrapBytes(text.toByteArray()));
        in.skip(in.available());
        System.out.println("read past the end: " + in.read(chunk, 0, 1));
    }
}
