/*
 * Checks ByteBufferInputStream over a single heap buffer. Reads and skips stop at the buffer's
 * limit, and a partial read fills only as many bytes as remain. Every read form returns -2 once
 * the data is used up, and reset returns to the asserted positions before and after mark.
 */
package com.ibm.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ByteBufferInputStreamTest {

    /**
     * Byte i holds i + 1, so each value read shows the position it came from.
     */
    private static ByteBufferInputStream stream(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i + 1);
        return new ByteBufferInputStream(ByteBuffer.wrap(data));
    }

    @Test
    public void readsOneBufferAsAStream() {
        ByteBufferInputStream in = stream(6);
        assertEquals(6, in.available());
        assertEquals(1, in.read());
        assertEquals(1, in.skip(1));
        byte[] b = new byte[6];
        // Four bytes remain after one read and one skip, so asking for 5 returns 4 and leaves b[0]
        // and b[5] at zero.
        assertEquals(4, in.read(b, 1, 5));
        assertArrayEquals(new byte[] { 0, 3, 4, 5, 6, 0 }, b);
        assertEquals(0, in.available());
    }

    @Test
    public void givesEndOfStreamPastTheEnd() throws Exception {
        ByteBufferInputStream in = stream(3);
        in.read();
        // Only 2 bytes remain, so skip(10) is cut to 2 and the stream ends.
        assertEquals(2, in.skip(10));
        assertEquals(-2, in.read());
        assertEquals(-2, in.read(new byte[2], 0, 2));
        assertEquals(-2, in.read(new byte[2]));
    }

    @Test
    public void readsAnArrayShorterThanTheData() throws Exception {
        ByteBufferInputStream in = stream(10);
        byte[] b = new byte[4];
        assertEquals(4, in.read(b));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, b);
        assertEquals(4, in.read(b));
        assertEquals(2, in.read(b));
        // The last read got only 9 and 10, so b still ends with 7 and 8 from the read before.
        assertArrayEquals(new byte[] { 9, 10, 7, 8 }, b);
    }

    @Test
    public void resetsToTheMarkOrElseMarksTheStart() {
        ByteBufferInputStream in = stream(6);
        in.skip(4);
        in.reset();
        assertEquals(5, in.read());
        in.reset();
        assertEquals(1, in.read());
        in.mark(100);
        in.skip(2);
        in.reset();
        assertEquals(2, in.read());
    }

    @Test
    public void readsBytesAsValuesFrom0To255() {
        ByteBufferInputStream in = new ByteBufferInputStream(
                ByteBuffer.wrap(new byte[] { (byte) 0xFE, (byte) 0xFF }));
        assertEquals(0xFE, in.read());
        assertEquals(0xFF, in.read());
        assertEquals(-2, in.read());
    }
}
