package com.ibm.compat;

import com.ibm.jsse2.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

/**
 * Convenience class that wraps a ByteBuffer in an InputStream interface.
 */
public class ByteBufferInputStream extends InputStream {
    protected ByteBuffer buffer;
    private static final int END_OF_STREAM = -2;
    private static final Debug debug = Debug.getInstance(decrypt(""),
            decrypt(""));

    /**
     * Wraps the ByteBuffer in an InputStream interface.
     * 
     * @param in
     *            The ByteBuffer instance to wrap.
     */
    public ByteBufferInputStream(ByteBuffer in) {
        buffer = in;
    }

    /**
     * Moves the buffer position forward by n bytes.
     * 
     * @param n
     *            The number of bytes to skip.
     * @return The number of bytes skipped: the number of remaining bytes if n
     *         is not less than it, otherwise n.
     */
    public long skip(long n) {
        long retval = 0;
        if (n >= buffer.remaining())
            retval = buffer.remaining();
        else
            retval = n;
        buffer.position(buffer.position() + (int) retval);
        return retval;
    }

    /**
     * Checks how many bytes are available in the buffer.
     * 
     * @return The number of bytes available.
     */
    public int available() {
        return buffer.remaining();
    }

    /**
     * Fetches a byte from the buffer.
     * 
     * @return Returns the byte at the next buffer position, as a value from 0
     *         to 255, or END_OF_STREAM (-2) if the buffer is exhausted.
     */
    public int read() {
        try {
            return buffer.get() & 0xFF;
        } catch (BufferUnderflowException x) {
            return END_OF_STREAM;
        }
    }

    /**
     * Reads an array of bytes from the ByteBuffer.
     * 
     * @param b
     *            The array in which to store the bytes.
     * @param off
     *            The offset in the destination array at which to store bytes.
     * @param len
     *            The number of bytes to be read.
     * @return The number of bytes read.
     */
    public int read(byte[] b, int off, int len) {
        int sz = buffer.remaining();
        if (sz > 0) {
            if (len > sz)
                len = sz;
            buffer.get(b, off, len);
        } else {
            if (debug != null)
                if (Debug.isOn(decrypt("")))
                    debug
                            .println(decrypt(""));
            return END_OF_STREAM;
        }
        return len;
    }

    /**
     * Resets the buffer to the last mark. If no mark is set, the mark is set
     * at the start of the buffer and the position is left unchanged.
     */
    public void reset() {
        try {
            buffer.reset();
        } catch (InvalidMarkException e) {
            int pos = buffer.position();
            buffer.position(0);
            buffer.mark();
            buffer.position(pos);
        }
    }

    /**
     * No operation, but must be defined.
     */
    public void close() throws IOException {
    }

    /**
     * Mark/reset is supported.
     * 
     * @return always returns true
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Sets the buffer's mark at its current position.
     * 
     * @param readlimit
     *            not used: the mark stays valid however many bytes are read.
     */
    public void mark(int readlimit) {
        buffer.mark();
    }

    public int read(byte[] b) throws IOException {
        if (!buffer.hasRemaining())
            return END_OF_STREAM;
        return ByteSegment.readInto(buffer, b).length;
    }

    public int hashCode() {
        return buffer.hashCode();
    }

    public boolean equals(Object obj) {
        return obj instanceof ByteBufferInputStream
                && buffer.equals(((ByteBufferInputStream) obj).buffer);
    }

    public String toString() {
        return buffer.toString();
    }

    /*
     * Decodes an obfuscated string constant by XOR with a repeating
     * five-key sequence.
     */
    private static String decrypt(String str) {
        char[] xc = str.toCharArray();
        int len = xc.length;
        int i = 0;
        while (i < len) {
            char c = xc[i];
            char key;
            switch (i % 5) {
            case 0:
                key = 33;
                break;
            case 1:
                key = 120;
                break;
            case 2:
                key = 120;
                break;
            case 3:
                key = 74;
                break;
            default:
                key = 28;
            }
            xc[i] = (char) (c ^ key);
            i++;
        }
        return new String(xc);
    }
}
