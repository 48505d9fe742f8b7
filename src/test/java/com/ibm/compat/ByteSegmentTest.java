/*
 * Checks ByteSegment against three layouts of the same 37 bytes: a heap buffer with a non-zero
 * position, a slice with a non-zero array offset, and a direct buffer. Digest, MAC, cipher and
 * signature updates driven through a segment must match the same engines fed the plain array. They
 * must also leave the source buffer's remaining count unchanged. Further tests cover the helpers
 * that copy between arrays and buffers, including their offsets, limits, advances of the source
 * and rejection of out-of-range copies.
 */
package com.ibm.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class ByteSegmentTest {

    private static final byte[] DATA = new byte[37];
    static {
        // i * 7 + 1 stays below 256 for i up to 36, so all 37 bytes differ and none is zero, and
        // any wrong offset changes the result.
        for (int i = 0; i < DATA.length; i++)
            DATA[i] = (byte) (i * 7 + 1);
    }

    /*
     * The same remaining bytes in a heap buffer read from a non-zero
     * position, a slice with a non-zero array offset, and a direct buffer.
     */
    private static ByteBuffer[] buffers() {
        byte[] padded = new byte[DATA.length + 5];
        System.arraycopy(DATA, 0, padded, 3, DATA.length);
        ByteBuffer heap = ByteBuffer.wrap(padded, 3, DATA.length);
        // The slice starts at array offset 3 with position 0, while heap has array offset 0 and
        // position 3.
        ByteBuffer sliced = ByteBuffer.wrap(padded).position(3).slice()
                .limit(DATA.length);
        ByteBuffer direct = ByteBuffer.allocateDirect(DATA.length);
        direct.put(DATA).flip();
        return new ByteBuffer[] { heap, sliced, direct };
    }

    @Test
    public void feedsRemainingBytesToCryptoEngines() throws Exception {
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        Mac plainMac = Mac.getInstance("HmacSHA256");
        plainMac.init(key);
        byte[] macOfData = plainMac.doFinal(DATA);
        Cipher plainCipher = Cipher.getInstance("AES/CTR/NoPadding");
        plainCipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] encrypted = plainCipher.update(DATA);
        KeyPair pair = KeyPairGenerator.getInstance("EC").generateKeyPair();

        for (ByteBuffer src : buffers()) {
            ByteSegment segment = ByteSegment.fromBuffer(src);

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            segment.updateDigest(md, src);
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA),
                    md.digest());

            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            segment.macUpdate(mac, src);
            assertArrayEquals(macOfData, mac.doFinal());

            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            // dst has twice the room needed; only its first 37 bytes are compared with the plain
            // encryption of DATA.
            ByteBuffer dst = ByteBuffer.allocate(2 * DATA.length);
            segment.cipherUpdate(cipher, src, dst);
            assertEquals(DATA.length,
                    segment.cipherUpdateLength(cipher, src, dst));
            byte[] out = Arrays.copyOf(dst.array(), DATA.length);
            assertArrayEquals(encrypted, out);

            // ECDSA signatures differ on each signing, so the bytes can't be compared; the
            // signature is instead checked with the public key over DATA.
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(pair.getPrivate());
            segment.updateSignature(signer, src);
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(pair.getPublic());
            verifier.update(DATA);
            assertTrue(verifier.verify(signer.sign()));

            assertEquals(DATA.length, src.remaining());
        }
    }

    @Test
    public void movesBytesBetweenArraysAndBuffers() {
        ByteBuffer[] sources = buffers();
        ByteSegment shared = ByteSegment.fromBuffer(sources[1]);
        // A heap-backed buffer shares its array, and offset 3 is where the slice's bytes start in
        // padded.
        assertSame(sources[1].array(), shared.array);
        assertEquals(3, shared.offset);
        ByteSegment copied = ByteSegment.fromBuffer(sources[2]);
        // A direct buffer has no accessible array, so its bytes land in a new array starting at
        // offset 0.
        assertArrayEquals(DATA, copied.array);
        assertEquals(0, copied.offset);

        ByteBuffer src = ByteBuffer.wrap(DATA);
        byte[] target = new byte[10];
        ByteSegment wrapped = ByteSegment.wrapArray(src, target, 2, 5);
        assertEquals(5, wrapped.length);
        assertArrayEquals(Arrays.copyOf(DATA, 5),
                Arrays.copyOfRange(target, 2, 7));
        // wrapArray consumed five bytes of src, so readInto fills all ten of target with
        // DATA[5..15) and leaves 22 remaining.
        ByteSegment read = ByteSegment.readInto(src, target);
        assertEquals(10, read.length);
        assertArrayEquals(Arrays.copyOfRange(DATA, 5, 15), target);
        assertEquals(DATA.length - 15, src.remaining());

        for (boolean direct : new boolean[] { false, true }) {
            ByteBuffer whole = ByteSegment.toByteBuffer(DATA, direct);
            assertEquals(direct, whole.isDirect());
            // ByteBuffer.equals compares the remaining bytes, so this checks the content and not
            // which kind of buffer holds it.
            assertEquals(ByteBuffer.wrap(DATA), whole);
            ByteBuffer part = ByteSegment.copyToBuffer(DATA, 4, 6, direct);
            assertEquals(ByteBuffer.wrap(DATA, 4, 6), part);
        }

        byte[] array = DATA.clone();
        assertSame(array, ByteSegment.wrapBytes(array).array());
        ByteBuffer range = ByteSegment.wrapRange(array, 4, 6);
        assertEquals(4, range.position());
        // The position is the offset and the limit is offset plus length, 4 + 6 = 10.
        assertEquals(10, range.limit());
    }

    @Test
    public void copyToBufferRejectsBadRanges() {
        // A negative offset, and an offset of 35 with length 3 that runs one byte past the 37-byte
        // array.
        int[][] ranges = { { -1, 2 }, { DATA.length - 2, 3 } };
        for (int[] r : ranges) {
            try {
                ByteSegment.copyToBuffer(DATA, r[0], r[1], false);
                fail("accepted offset " + r[0] + " length " + r[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
        // An offset equal to the array length is accepted when the length is 0, and it gives an
        // empty buffer.
        assertFalse(ByteSegment.copyToBuffer(DATA, DATA.length, 0, false)
                .hasRemaining());
    }
}
