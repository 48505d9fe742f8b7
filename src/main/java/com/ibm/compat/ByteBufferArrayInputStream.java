package com.ibm.compat;

import com.ibm.jsse2.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

/**
 * Convenience class that wraps an array of ByteBuffers in an InputStream
 * interface.
 */
public class ByteBufferArrayInputStream extends InputStream {
    protected ByteBuffer[] buffers;
    private static final int END_OF_STREAM = -2;
    private static final Debug debug = Debug.getInstance(decrypt(""),
            decrypt(""));
    /*
     * the index into the buffers[] array
     */
    private int b_index;

    /**
     * Wraps an array of ByteBuffers in an InputStream interface.
     * 
     * @param in
     *            The array of ByteBuffer instances to wrap.
     */
    public ByteBufferArrayInputStream(ByteBuffer[] in) {
        b_index = 0;
        buffers = in;
    }

    /**
     * Moves the buffer position forward by n bytes. This may cause the array
     * position to move forward one or more positions.
     * 
     * @param n
     *            The number of bytes to skip.
     * @return The number of bytes skipped.
     */
    public long skip(long n) {
        long ret = 0;
        for (int i = b_index; i < buffers.length; i++) {
            if (n <= buffers[i].remaining()) {
                ret += n;
                buffers[i].position(buffers[i].position() + (int) n);
                b_index = i;
                break;
            } else {
                n -= buffers[i].remaining();
                ret += buffers[i].remaining();
                buffers[i].position(buffers[i].limit());
            }
        }
        return ret;
    }

    /**
     * Checks how many bytes are available in the buffer array.
     * 
     * @return The total number of bytes available.
     */
    public int available() {
        int ret = 0;
        for (int i = b_index; i < buffers.length; i++)
            ret += buffers[i].remaining();
        return ret;
    }

    /**
     * Fetches a byte from the buffer array.
     * 
     * @return Returns the byte at the next buffer position, as a value from 0
     *         to 255, or END_OF_STREAM (-2) if the buffers are exhausted.
     */
    public int read() {
        int b = 0;
        for (int i = b_index; i < buffers.length; i++) {
            try {
                b = buffers[i].get() & 0xFF;
                b_index = i;
                break;
            } catch (BufferUnderflowException e) {
                if (i == buffers.length - 1) {
                    b = END_OF_STREAM;
                    b_index = i;
                }
                continue;
            }
        }
        return b;
    }

    /**
     * Reads an array of bytes from the ByteBufferArray. This will cause the
     * current buffer array index to move forward to the next buffer array as
     * many times as necessary to complete read until the buffer array is
     * exhausted.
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
        int bytes_read = 0;
        /*
         * the case where we are using the last buffer in the buffer
         * array--special case (which also covers a single-buffer array)
         */
        if (b_index == buffers.length - 1) {
            int sz = buffers[b_index].remaining();
            if (sz > 0) {
                if (len > sz)
                    len = sz;
                buffers[b_index].get(b, off, len);
            } else {
                if (debug != null)
                    if (Debug.isOn(decrypt("")))
                        debug
                                .println(decrypt(""));
                return END_OF_STREAM;
            }
            return len;
        }
        for (int i = b_index; i < buffers.length; i++) {
            int byte_count;
            /*
             * returns the number of bytes remaining in the buffer
             */
            byte_count = buffers[i].remaining();
            if (len <= byte_count) { // we can read len bytes
                buffers[i].get(b, off, len);
                bytes_read += len;
                b_index = i;
                break;
            } else if (byte_count == 0) {
                if (i == buffers.length - 1) {
                    b_index = i;
                    break;
                }
            } else { // we need to read more
                buffers[i].get(b, off, byte_count);
                off += byte_count;
                bytes_read += byte_count;
                len -= byte_count;
            }
        }
        return bytes_read;
    }

    /**
     * Resets each buffer in the buffer array to its last mark. If the last
     * buffer has no mark, the mark of the current buffer is set at its start
     * and its position is left unchanged.
     */
    public void reset() {
        for (int i = 0; i < buffers.length; i++) {
            try {
                buffers[i].reset();
            } catch (InvalidMarkException e) {
                if (i == buffers.length - 1) {
                    int pos = buffers[b_index].position();
                    buffers[b_index].position(0);
                    buffers[b_index].mark();
                    buffers[b_index].position(pos);
                }
            }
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
     * Sets the mark of the current ByteBuffer at its current position. Note:
     * reset returns to it only while reading has not moved on to a later
     * ByteBuffer.
     * 
     * @param readlimit
     *            not used.
     */
    public void mark(int readlimit) {
        buffers[b_index].mark();
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int hashCode() {
        return buffers.hashCode();
    }

    public boolean equals(Object obj) {
        return obj instanceof ByteBufferArrayInputStream
                && buffers.equals(((ByteBufferArrayInputStream) obj).buffers);
    }

    public String toString() {
        return buffers.toString();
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
                key = 88;
                break;
            case 1:
                key = 40;
                break;
            case 2:
                key = 114;
                break;
            case 3:
                key = 121;
                break;
            default:
                key = 7;
            }
            xc[i] = (char) (c ^ key);
            i++;
        }
        return new String(xc);
    }
}
