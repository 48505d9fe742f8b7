package com.ibm.compat;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

/**
 * This is a convenience class for representing an array into which bytes can be
 * transferred between the ByteBuffer domain and the byte array domain.
 */
public class ByteSegment {

    public byte[] array; // a source or target array

    public int offset; // starting point of a segment within array

    public int length; // length of a segment

    public static final int NO_VALUE = -1;

    private static boolean debug = false;

    private ByteSegment() {
    }

    /**
     * Updates the MessageDigest with the current contents of a source
     * ByteBuffer.
     * 
     * @param md
     *            MessageDigest object to be updated
     * @param src
     *            ByteBuffer objec containing data with which to update
     *            MessageDigest
     */
    public void updateDigest(MessageDigest md, ByteBuffer src) {
        ByteSegment segment = fromBuffer(src);

        md.update(segment.array, segment.offset, segment.length);
    }

    /**
     * Updates the Signature with the current contents of a source ByteBuffer.
     * 
     * @param sig
     *            Signature object to be updated
     * @param src
     *            ByteBuffer objec containing data with which to update
     *            Signature
     */
    public void updateSignature(Signature sig, ByteBuffer src)
            throws SignatureException {
        ByteSegment segment = fromBuffer(src);

        sig.update(segment.array, segment.offset, segment.length);
    }

    /**
     * Updates the results of a Cipher with the current contents of a source
     * ByteBuffer, and places result in a destination ByteBuffer.
     * 
     * @param c
     *            Cipher object to be used for encryption/decryption
     * @param src
     *            ByteBuffer object containing data with which to update Cipher
     * @param dst
     *            ByteBuffer object into which result will be placed.
     */
    public void cipherUpdate(Cipher c, ByteBuffer src, ByteBuffer dst)
            throws IllegalStateException, ShortBufferException {
        ByteSegment segment = fromBuffer(src);

        byte[] tmp = c.update(segment.array, segment.offset, segment.length);
        // update returns null when it produces no output
        if (tmp != null)
            for (int k = 0; k < tmp.length; k++)
                dst.put(tmp[k]);
    }

    /**
     * Updates the results of a Cipher with the current contents of a source
     * ByteBuffer, and places result in a destination ByteBuffer. Returns the
     * number of ByteBuffer positions that resulted after a put operation.
     * 
     * @param c
     *            Cipher object to be used for encryption/decryption
     * @param src
     *            ByteBuffer object containing data with which to update Cipher
     * @param dst
     *            ByteBuffer object into which result will be placed.
     * @return number of ByteBuffer positions that resulted after a put
     *         operation.
     */
    public int cipherUpdateLength(Cipher c, ByteBuffer src, ByteBuffer dst)
            throws IllegalStateException, ShortBufferException {
        int dst_start = dst.position();
        ByteSegment segment = fromBuffer(src);

        byte[] tmp = c.update(segment.array, segment.offset, segment.length);
        // update returns null when it produces no output
        if (tmp != null)
            for (int k = 0; k < tmp.length; k++)
                dst.put(tmp[k]);

        return dst.position() - dst_start;
    }

    /**
     * Updates a MAC with the current contents of a source ByteBuffer.
     * 
     * @param m
     *            MAC object to be updated
     * @param src
     *            ByteBuffer objec containing data with which to update MAC
     */
    public void macUpdate(Mac m, ByteBuffer src) throws IllegalStateException {
        ByteSegment segment = fromBuffer(src);

        m.update(segment.array, segment.offset, segment.length);
    }

    /**
     * Returns a ByteSegment object that represents all the remaining bytes in a
     * ByteBuffer. The bytes are transferred into the ByteSegment's internal
     * array, to be accessed by code that does not support ByteBuffers.
     * 
     * @param bf
     *            ByteBuffer containing source bytes
     * @return ByteSegment object that represents the source bytes.
     */
    public static ByteSegment fromBuffer(ByteBuffer bf) {
        ByteSegment segment = new ByteSegment();
        if (bf.hasArray()) {
            try {
                segment.array = bf.array();
                segment.offset = bf.position() + bf.arrayOffset();
                segment.length = bf.remaining();
                if (debug) {
                    System.out.println(decrypt("")
                            + segment.length);
                    System.out.println(decrypt("")
                            + bf.arrayOffset());
                }
            } catch (Exception e) {
            }
        }
        if (segment.array == null) {
            // no accessible backing array, copy to internally allocated array
            segment.offset = 0;
            segment.length = bf.remaining();
            if (debug)
                System.out.println(decrypt("")
                        + segment.length);
            segment.array = new byte[segment.length];
            if (segment.length > 0) {
                int pos = bf.position();
                bf.get(segment.array, 0, segment.length);
                bf.position(pos);
            }
        }
        return segment;
    }

    /**
     * Returns a ByteSegment object that represents min(idealLength, bf.remain)
     * bytes in a ByteBuffer. The bytes are transferred into the given array,
     * to be accessed by code that doesn't have access to ByteBuffers.
     * 
     * @param bf
     *            ByteBuffer containing source bytes
     * @param ar
     *            array that is large enough to hold the resulting data.
     * @param aroff
     *            starting point of area available within array
     * @param idealLength
     *            length of area available within array
     * @return ByteSegment object that represents the source bytes.
     */
    public static ByteSegment wrapArray(ByteBuffer bf, byte[] ar, int aroff,
            int idealLength) {
        ByteSegment segment = new ByteSegment();

        segment.array = ar;
        segment.offset = aroff;
        int bf_length = bf.remaining();
        segment.length = bf_length < idealLength ? bf_length : idealLength;
        if (debug)
            System.out.println(decrypt("")
                    + segment.length);
        if (segment.length > 0) {
            bf.get(segment.array, aroff, segment.length);
        }
        return segment;
    }

    /**
     * Returns a ByteSegment object that represents min(ar.length, bf.remain)
     * bytes in a ByteBuffer. The bytes are transferred into the given array,
     * to be accessed by code that doesn't have access to ByteBuffers.
     * 
     * @param bf
     *            ByteBuffer containing source bytes
     * @param ar
     *            array that is large enough to hold the resulting data.
     * @return ByteSegment object that represents the source bytes.
     */
    public static ByteSegment readInto(ByteBuffer bf, byte[] ar) {
        return wrapArray(bf, ar, 0, ar.length);
    }

    /**
     * Create and return a ByteBuffer object whose contents are copied from a
     * byte array.
     * 
     * @param bytes
     *            source array containing bytes
     * @param direct
     *            true if the ByteBuffer to be return is to be a direct buffer,
     *            false otherwise
     * @return ByteBuffer object representing the resulting ByteBuffer
     */
    public static ByteBuffer toByteBuffer(byte[] bytes, boolean direct) {
        return copyToBuffer(bytes, 0, bytes.length, direct);
    }

    /**
     * Create and return a ByteBuffer object whose contents are copied from a
     * segment within a byte array.
     * 
     * @param bytes
     *            source array containing bytes
     * @param offset
     *            starting point within array
     * @param length
     *            length of segment within array
     * @param direct
     *            true if the ByteBuffer to be return is to be a direct buffer,
     *            false otherwise
     * @return ByteBuffer object representing the resulting ByteBuffer
     */
    public static ByteBuffer copyToBuffer(byte[] bytes, int offset, int length,
            boolean direct) {
        ByteBuffer bb = null;

        if ((offset < 0) || (length + offset > bytes.length))
            throw new IllegalArgumentException();

        if (direct)
            bb = ByteBuffer.allocateDirect(length);
        else
            bb = ByteBuffer.allocate(length);

        bb.put(bytes, offset, length);
        bb.flip();

        return bb;
    }

    /**
     * Create and return a ByteBuffer object that wraps a byte array.
     * 
     * @param bytes
     *            source array containing bytes
     * @return ByteBuffer object representing the resulting ByteBuffer
     */
    public static ByteBuffer wrapBytes(byte[] bytes) {
        return wrapRange(bytes, 0, bytes.length);
    }

    /**
     * Create and return a ByteBuffer object that wraps the contents of an array
     * segment.
     * 
     * @param bytes
     *            source array
     * @param offset
     *            starting point of segment being wrapped
     * @param length
     *            length of segment being wrapped
     * @return ByteBuffer object representing the resulting ByteBuffer
     */
    public static ByteBuffer wrapRange(byte[] bytes, int offset, int length) {
        return ByteBuffer.wrap(bytes, offset, length);
    }

    /*
     * Decodes an obfuscated string constant by XOR with a repeating
     * five-key sequence.
     */
    private static String decrypt(String str) {
        char[] xc = str.toCharArray();
        int len = xc.length;
        int i = 0;
        do {
            char c = xc[i];
            char key;
            switch (i % 5) {
            case 0:
                key = 42;
                break;
            case 1:
                key = 74;
                break;
            case 2:
                key = 112;
                break;
            case 3:
                key = 10;
                break;
            default:
                key = 124;
            }
            xc[i] = (char) (c ^ key);
            i++;
        } while (i < len);
        return new String(xc);
    }
}
