/*
 * Checks that ByteBufferArrayInputStream reads an array of ByteBuffers as one continuous stream.
 * Reads, counts and skips carry on across the end of one buffer into the next, and reading past
 * the last byte returns -2. Bytes come back as values from 0 to 255, and reset lands on the
 * positions asserted here both with and without an earlier mark.
 */
package com.ibm.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ByteBufferArrayInputStreamTest {

    /**
     * Two four-byte buffers holding 1 to 8, so stream index i holds i + 1 and the boundary falls
     * between the bytes 4 and 5.
     */
    private static ByteBufferArrayInputStream stream() {
        return new ByteBufferArrayInputStream(new ByteBuffer[] {
                ByteBuffer.wrap(new byte[] { 1, 2, 3, 4 }),
                ByteBuffer.wrap(new byte[] { 5, 6, 7, 8 }) });
    }

    @Test
    public void readsSeveralBuffersAsOneStream() throws Exception {
        ByteBufferArrayInputStream in = stream();
        assertEquals(8, in.available());
        byte[] b = new byte[8];
        assertEquals(8, in.read(b));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, b);
        assertEquals(0, in.available());
    }

    @Test
    public void readsAndSkipsAcrossBufferBoundaries() {
        ByteBufferArrayInputStream in = stream();
        assertEquals(1, in.read());
        assertEquals(2, in.read());
        assertEquals(1, in.skip(1));
        assertEquals(4, in.read());
        assertEquals(5, in.read());
        byte[] b = new byte[4];
        assertEquals(2, in.read(b, 0, 2));
        // The position is 7 after reading 6 and 7, so only one byte is left and skip returns 1
        // rather than 3.
        assertEquals(1, in.skip(3));
        in = stream();
        in.read();
        // From position 1, skipping 5 crosses the boundary to position 6, whose byte is 7.
        assertEquals(5, in.skip(5));
        assertEquals(7, in.read());
        in = stream();
        in.read();
        b = new byte[5];
        // A single read spans both buffers: three bytes from the first buffer and two from the
        // second.
        assertEquals(5, in.read(b, 0, 5));
        assertArrayEquals(new byte[] { 2, 3, 4, 5, 6 }, b);
    }

    @Test
    public void givesEndOfStreamPastTheEnd() {
        ByteBufferArrayInputStream in = stream();
        in.skip(8);
        assertEquals(-2, in.read());
        assertEquals(-2, in.read(new byte[2], 0, 2));
    }

    @Test
    public void resetsToTheMarkOrElseMarksTheStart() {
        ByteBufferArrayInputStream in = stream();
        in.skip(5);
        in.reset();
        assertEquals(6, in.read());
        in.reset();
        assertEquals(5, in.read());
        in.mark(100);
        in.read();
        in.reset();
        assertEquals(6, in.read());
    }

    @Test
    public void readsBytesAsValuesFrom0To255() {
        ByteBufferArrayInputStream in = new ByteBufferArrayInputStream(
                new ByteBuffer[] { ByteBuffer.wrap(new byte[] { (byte) 0xFE }),
                        ByteBuffer.wrap(new byte[] { (byte) 0xFF }) });
        // 0xFE comes back as 254 and not as a negative number, so a byte value can never be
        // mistaken for the -2 end result.
        assertEquals(0xFE, in.read());
        assertEquals(0xFF, in.read());
        assertEquals(-2, in.read());
    }
}
