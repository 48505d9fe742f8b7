package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides the implementation for the DES3 encryption
 * type. The DES3EType handles the deriving keys, encryption,
 * checksum.
 */
public final class Des3EType extends EncryptionType {

	/**
	 * The int value representing the minimum key-usage value.
	 **/
	private static final int KD_USAGE_MIN = 1;

	/**
	 * Key usage: AS-REQ PA-ENC-TIMESTAMP.
	 **/
	public static final int KD_AS_REQ_PA_ENC_TS = 1;

	/**
	 * Key usage: ticket of a KDC-REP message.
	 **/
	public static final int KD_KDC_REP_TICKET = 2;

	/**
	 * Key usage: enc-part of an AS-REP message.
	 **/
	public static final int KD_AS_REP_ENCPART = 3;

	/**
	 * Key usage: TGS-REQ authorization data, session key.
	 **/
	public static final int KD_TGS_REQ_AD_SESSKEY = 4;

	/**
	 * Key usage: TGS-REQ authorization data, subkey.
	 **/
	public static final int KD_TGS_REQ_AD_SUBKEY = 5;

	/**
	 * Key usage: TGS-REQ authenticator checksum.
	 **/
	public static final int KD_TGS_REQ_AUTH_CKSUM = 6;

	/**
	 * Key usage: TGS-REQ authenticator.
	 **/
	public static final int KD_TGS_REQ_AUTH = 7;

	/**
	 * Key usage: enc-part of a TGS-REP message, session key.
	 **/
	public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;

	/**
	 * Key usage: enc-part of a TGS-REP message, subkey.
	 **/
	public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;

	/**
	 * Key usage: AP-REQ authenticator checksum.
	 **/
	public static final int KD_AP_REQ_AUTH_CKSUM = 10;

	/**
	 * Key usage: AP-REQ authenticator.
	 **/
	public static final int KD_AP_REQ_AUTH = 11;

	/**
	 * Key usage: enc-part of an AP-REP message.
	 **/
	public static final int KD_AP_REP_ENCPART = 12;

	/**
	 * Key usage: enc-part of a KRB-PRIV message.
	 **/
	public static final int KD_KRB_PRIV_ENCPART = 13;

	/**
	 * Key usage: enc-part of a KRB-CRED message.
	 **/
	public static final int KD_KRB_CRED_ENCPART = 14;

	/**
	 * Key usage: checksum of a KRB-SAFE message.
	 **/
	public static final int KD_KRB_SAFE_CKSUM = 15;

	/**
	 * Key usage: application data encryption.
	 **/
	public static final int KD_APP_DATA_ENCRYPT = 16;

	/**
	 * Key usage: application data checksum.
	 **/
	public static final int KD_APP_DATA_CKSUM = 17;

	/**
	 * Key usage: checksum of a KRB-ERROR message.
	 **/
	public static final int KD_KRB_ERROR_CKSUM = 18;

	/**
	 * Key usage: AD-KDCIssued checksum.
	 **/
	public static final int KD_AD_KDCISSUED_CKSUM = 19;

	/**
	 * Key usage: AD-MTE.
	 **/
	public static final int KD_AD_MTE = 20;

	/**
	 * Key usage: AD-ITE.
	 **/
	public static final int KD_AD_ITE = 21;

	/**
	 * Key usage: GSS DES wrap token.
	 **/
	public static final int KD_GSS_DES_WRAP = 22;

	/**
	 * Key usage: GSS DES MIC token.
	 **/
	public static final int KD_GSS_DES_MIC = 23;

	/**
	 * Key usage: GSS DES sequence number.
	 **/
	public static final int KD_GSS_DES_SEQ = 24;

	/**
	 * The int value representing the maximum key-usage value.
	 **/
	private static final int KD_USAGE_MAX = 24;

	/**
	 * The byte value appended to the key usage to derive the checksum key.
	 **/
	public static final byte KD_CHECKSUM = (byte) 0x99;

	/**
	 * The byte value appended to the key usage to derive the cipher key.
	 **/
	public static final byte KD_ENCRYPTION = (byte) 0xaa;

	/**
	 * The byte value appended to the key usage to derive the integrity key.
	 **/
	public static final byte KD_INTEGRITY = (byte) 0x55;

	public static final int KEY_SIZE = 24;
	public static final int NFOLD_SIZE = 21;
	public static final int BLOCK_SIZE = 8;
	public static final int SHA1_DIGEST_SIZE = 20;

	private static final byte[] KERBEROS = { };

	private static final byte[] ZERO_IV = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	private byte[] decrypted = null;

	static private String DES3 = "";
	
	static private String strings[] = {
		"", // 0
		"", // 1
		"", // 2
		"", // 3
		"", // 4
		"", // 5
		"", // 6
		"", // 7
		"", // 8
		"", // 9
		"", // 10
		"", // 11
		"", // 12
		"", // 13
		"", // 14
		"", // 15
		"", // 16
		"", // 17
		"", // 18
		"", // 19
		"", // 20
		"", // 21
		"", // 22
		"", // 23
		"", // 24
		"", // 25
		"", // 26
		"", // 27
		"", // 28
		"" // 29
	};		

	public Des3EType() {
	}

	/**
	 * Returns the encryption type.
	 *
	 * @return the encryption type
	 **/
	public int eType() {
		return 16;
	}

	public final byte[] decryptedData(byte[] cipher) {
		return decrypted;
	}

	/**
	 * Returns the size of the random confounder prepended to the
	 * plaintext before encryption.
	 *
	 * @return the int value of the 'confounder size'.
	 **/
	public int confounderSize() {
		return BLOCK_SIZE;
	}

	/**
	 * Returns the minimum pad size.
	 *
	 * @return the int value of the minimum pad size.
	 **/

	public int minimumPadSize() {
		return 0;
	}

    /**
     * Returns the block size as determined by the encryption type.
     * <p>
     * The DES3 block size is 8 bytes. 
     *
     * @return the int value of the blocksize.
     */

    public int blockSize () {
        return (BLOCK_SIZE);
    }

	/**
	 * Not implemented for this encryption type; always returns null.
	 *
	 * @param content the byte array representing the data
	 * to generate the checksum for.
	 * @param size the int value of the content.
	 *
	 * @return null.
	 */

	public byte[] calculateChecksum (byte[] content, int size)
		throws KrbCryptoException {
		return (null);
	}

	/**
	 * Returns the size of the checksum.
	 * Not implemented, as the checksum is embedded
	 * into the encrypted output.
	 *
	 * @return -1.
	 */

	public int checksumSize () {
		return -1; // default
	}

	/**
	 * Returns the checksum type associated with this EncryptionType.
	 * Not implemented for this encryption type.
	 *
	 * @return -1.
	 */

	public int checksumType () {
		return -1;
	}

	/**
	 * Returns the key type used for generating the encryption key.
	 *
	 * @return the EncryptionKey key type.
	 */

	public int keyType () {
		return 16;
	}

	/**
	 * Returns the fixed key size associated with this EncryptionType.
	 * <p>
	 * For DES3, the key size is 24 bytes.
	 *
	 * @return the int value of the key size.
	 */

	public int keySize () {
		return KEY_SIZE;
	}

	/**
	 * Not supported; a key usage value is required.
	 *
	 * @exception UnsupportedOperationException always.
	 */

	public final byte[] encrypt(byte[] content, byte[] key, byte[] iv)
			throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(strings[0]);
		return null;
	}

	/**
	 * Not supported; a key usage value is required.
	 *
	 * @exception UnsupportedOperationException always.
	 */

	public final void decrypt(byte[] ciphertext, byte[] key, byte[] iv)
			throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(strings[0]);
	}

	public final byte[] encrypt(byte[] content, byte[] key)
			throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(strings[0]);
		return null;
	}

	public final void decrypt(byte[] ciphertext, byte[] key)
			throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(strings[0]);
	}

	public final void decrypt(byte[] ciphertext, byte[] key, int usage)
			throws KrbApErrException, KrbCryptoException {
		decrypt(ciphertext,key,null,usage);
	}

	public final void decrypt(byte[] ciphertext, byte[] key, byte[] iv, int usage)
			throws KrbApErrException, KrbCryptoException {
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[6]).out(
				Krb5Debug.CRYPTO, DES3+strings[21]+usage);
		}

		checkInputs(ciphertext,key,iv,usage);

		if (ciphertext.length < SHA1_DIGEST_SIZE) {
			I18NException.throwIllegalArgumentException(strings[18]);
		}

		if (iv == null) {
			iv = ZERO_IV;
		}
		byte[] encryptionKey = null;
		byte[] integrityKey = null;
		try {
			byte[] constant = new byte[5];
			intToBytesMSBF(usage,constant);

			int sizeCipher = ciphertext.length-SHA1_DIGEST_SIZE;
			byte[] derivedCipherText = new byte[sizeCipher];
			System.arraycopy(ciphertext,0,derivedCipherText,0,sizeCipher);

			constant[4] = KD_ENCRYPTION;
			encryptionKey = deriveKey(key, constant);

			byte[] decryptedData = des3encrypt(derivedCipherText, iv, encryptionKey, Cipher.DECRYPT_MODE);

			byte[] digest = new byte[SHA1_DIGEST_SIZE];
			System.arraycopy(ciphertext,sizeCipher,digest,0,SHA1_DIGEST_SIZE);

			constant[4] = KD_INTEGRITY;
			integrityKey = deriveKey(key, constant);
			byte[] expectedDigest = hmacSha1(decryptedData,integrityKey);

			if (!Arrays.equals(expectedDigest,digest)) {
				if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
					Krb5Debug debug = new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[6]);
					debug.out(Krb5Debug.CRYPTO, DES3+strings[19]);
					debug.out(Krb5Debug.CRYPTO, DES3+strings[20]+(new HexDumpEncoder()).encodeBuffer(digest));
				}
				throw new KrbApErrException(31);
			} else if (decryptedData.length < confounderSize()) {
				throw new KrbApErrException(31,strings[23],null);
			} else {
				// strip the confounder
				byte[] tmpData = new byte[decryptedData.length-confounderSize()];
				System.arraycopy(decryptedData,confounderSize(),tmpData,0,tmpData.length);
				decrypted = tmpData;
			
				if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
					Krb5Debug debug = new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[6]);
					debug.out(Krb5Debug.CRYPTO, DES3+strings[22]);
					debug.out(Krb5Debug.CRYPTO, decrypted);
				}
			}
		} catch (KrbApErrException exc) {
			throw exc;
		} catch (KrbCryptoException exc) {
			throw exc;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			if (encryptionKey != null) {
				Arrays.fill(encryptionKey,(byte)0);
			}
			if (integrityKey != null) {
				Arrays.fill(integrityKey,(byte)0);
			}
		}
	}

	public final byte[] encrypt(byte[] content, byte[] key, int usage)
			throws KrbCryptoException {
		return encrypt(content,key,null,usage);
	}

	public final byte[] encrypt(byte[] content, byte[] key, byte[] iv, int usage)
			throws KrbCryptoException {
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[6]).out(
				Krb5Debug.CRYPTO, DES3+strings[28]+usage);
		}

		checkInputs(content,key,iv,usage);

		if (iv == null) {
			iv = ZERO_IV;
		}
		byte[] plainText = null; 
		byte[] confounder = null;
		byte[] cipherText = null;
		byte[] encryptionKey = null;
		byte[] integrityKey = null;
		byte[] outBuf = null;
		byte[] digest = null;

		try {
			byte[] constant = new byte[5];
			intToBytesMSBF(usage,constant);
			constant[4] = KD_ENCRYPTION;
			encryptionKey = deriveKey(key, constant);
			constant[4] = KD_INTEGRITY;
			integrityKey = deriveKey(key, constant);

			int paddingSize = 0;
			int modulo = (content.length)%BLOCK_SIZE;
			if (modulo!=0) {
				paddingSize = BLOCK_SIZE-modulo;
			}
			confounder = Confounder.generate(confounderSize());
			
			plainText = new byte[confounder.length+content.length+paddingSize];
			System.arraycopy(confounder,0,plainText,0,confounder.length);
			System.arraycopy(content,0,plainText,confounder.length,content.length);
			if (paddingSize != 0) {
				Arrays.fill(plainText,confounder.length+content.length,plainText.length,(byte)0);
			}

			cipherText = des3encrypt(plainText, iv, encryptionKey, Cipher.ENCRYPT_MODE);
			digest = hmacSha1(plainText,integrityKey);

			// output is the ciphertext followed by the HMAC of the plaintext
			outBuf = new byte[cipherText.length+digest.length];
			System.arraycopy(cipherText,0,outBuf,0,cipherText.length);
			System.arraycopy(digest,0,outBuf,cipherText.length,digest.length);	
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[6]);
				debug.out(Krb5Debug.CRYPTO, DES3+strings[29]);
				debug.out(Krb5Debug.CRYPTO, DES3+outBuf);
			}
		} catch (KrbCryptoException exc) {
			throw exc;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			if (encryptionKey != null) {
				Arrays.fill(encryptionKey,(byte)0);
			}
			if (integrityKey != null) {
				Arrays.fill(integrityKey,(byte)0);
			}
		}
		return outBuf;
	}

	private void checkInputs(byte[] content, byte[] key, byte[] iv, int usage) {
		if (content == null) {
			I18NException.throwIllegalArgumentException(strings[26]);
		}
		if (key == null) {
			I18NException.throwIllegalArgumentException(strings[1]);
		}
		if (key.length != KEY_SIZE) {
			I18NException.throwIllegalArgumentException(strings[3],new Integer[] {new Integer(KEY_SIZE), new Integer(key.length)});
		}
		if (iv != null && iv.length != BLOCK_SIZE) {
			I18NException.throwIllegalArgumentException(strings[25],new Integer[] {new Integer(BLOCK_SIZE),new Integer(iv.length)});
		}
	}

	/**
	 * Encrypts or decrypts the content with the specified key.
	 *
	 * @param data the byte array representing the content to encrypt.
	 * @param iv the initialization vector, or null for a zero vector.
	 * @param key the byte array representing the key for the encryption.
	 * @param mode the int mode for encryption or decryption.
	 *
	 * @return the byte array representation of the encrypted data if
	 * <i>mode</i> is Cipher.ENCRYPT_MODE, the decrypted data if <i>mode</i>
	 * is Cipher.DECRYPT_MODE.
	 *
	 * @exception KrbCryptoException if the cipher operation fails.
	 */

	public static final byte[] des3encrypt (byte[] data, byte[] iv, byte[] key, int mode) 
		throws KrbCryptoException {
		byte[] encrypted = null;
		try {
			Cipher c = Cipher.getInstance(strings[11]);
			SecretKey keyOb = new SecretKeySpec(key, strings[10]);
			if (iv == null) {
				iv = ZERO_IV;
			}
			c.init(mode, keyOb, new IvParameterSpec(iv), new SecureRandom());

			encrypted = c.doFinal(data);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[6]);
				debug.out(Krb5Debug.CRYPTO, DES3+strings[9]);
				debug.out(Krb5Debug.CRYPTO, encrypted);
			}
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
		return encrypted;
	}

	static final byte[] hmacSha1(byte[] data, byte[] key) 
		throws KrbCryptoException {
		byte[] digest = null;
		try {
		Mac mac = Mac.getInstance(strings[13]);
		mac.init(new SecretKeySpec(key,strings[14]));
		mac.update(data);
		digest = mac.doFinal();
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
		if (digest.length != SHA1_DIGEST_SIZE) {
			throw new KrbCryptoException(strings[15],new Integer[] {new Integer(digest.length),new Integer(SHA1_DIGEST_SIZE)});
		}
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug debug = new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[6]);
			debug.out(Krb5Debug.CRYPTO, DES3+strings[12]);
			debug.out(Krb5Debug.CRYPTO, digest);
		}
		return digest;
	} 

	static final void intToBytesMSBF(int i, byte[] buf) {
		buf[0] = (byte)(i >>> 24);
		buf[1] = (byte)(i >>> 16);
		buf[2] = (byte)(i >>> 8);
		buf[3] = (byte)(i);
	}

	private static final byte[] intToBytesMSBF(int i) {
		byte[] buf = new byte[4];
		buf[0] = (byte)(i >>> 24);
		buf[1] = (byte)(i >>> 16);
		buf[2] = (byte)(i >>> 8);
		buf[3] = (byte)(i);
		return buf;
	}

	/**
	 * Converts the given string to a key.
	 *
	 * @param string the string to derive the key value from.
	 *
	 * @return the resulting byte array representing the key.
	 *
	 * @exception KrbCryptoException if an exception occurs during derivation.
	 */

	public static final byte[] stringToKey(String string)
		throws KrbCryptoException {
		if (string == null) {
			I18NException.throwIllegalArgumentException(strings[24]);
		}
		byte[] tmpKey = new NFold(string).fold(NFOLD_SIZE); // 168/8 = 21 bytes
		tmpKey = makeKey(tmpKey);
		return deriveKey(tmpKey,KERBEROS);
	}

	/**
	 * Converts the given string to a key given a specific salt.
	 *
	 * @param string the string to derive the key value from.
	 * @param salt the salt used to derive the key.
	 *
	 * @return the resulting byte array representing the key.
	 *
	 * @exception KrbCryptoException if an exception occurs during derivation.
	 */

	public static final byte[] stringToKey(String string, String salt)
			throws KrbCryptoException {
		if (salt != null) {
			string = string + salt;
			return stringToKey(string);
		}
		return stringToKey(string);
	}

	/**
	 * Derives the key for specific uses, using the specific key and
	 * <i>constant</i> values to represent the key usage of each
	 * respective request/session.
	 * <p>
	 * The constant is repeatedly enciphered, with the result of each
	 * step serving as the input to the next step. The resulting
	 * pseudo-random bits are reassembled to form the desired key.
	 *
	 * @param key the byte array representing the key used to derive
	 * the key.
	 * @param constant the unique usage value, or <i>constant</i>.
	 *
	 * @return the byte array containing the newly derived key value.
	 *
	 * @exception KrbCryptoException if an exception occurs during key derivation.
	 **/

	public static final byte[] deriveKey(byte[] key, String constant) 
		throws KrbCryptoException {
		if (constant == null) {
			I18NException.throwIllegalArgumentException(strings[7]);
		}
		byte[] constantToBytes=null;
		try {
			constantToBytes = constant.getBytes(strings[27]);
		} catch (Exception e) {
			constantToBytes = constant.getBytes();
		}
		return deriveKey(key,constantToBytes);
	}

	public static final byte[] deriveKey(byte[] key, int usage)
			throws KrbCryptoException {
		return deriveKey(key, intToBytesMSBF(usage));
	}

	public static final byte[] deriveKey(byte[] key, byte[] constant)
			throws KrbCryptoException {
		if (key == null) {
			I18NException.throwIllegalArgumentException(strings[1]);
		}
		if (constant == null) {
			I18NException.throwIllegalArgumentException(strings[7]);
		}
		if (key.length != KEY_SIZE) {
			I18NException.throwIllegalArgumentException(strings[3],new Integer[] {new Integer(KEY_SIZE), new Integer(key.length)});
		}

		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug debug = new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[6]);
			debug.out(Krb5Debug.CRYPTO, DES3+strings[8]);
			debug.out(Krb5Debug.CRYPTO, key);
			debug.out(Krb5Debug.CRYPTO, DES3+strings[2]);
			debug.out(Krb5Debug.CRYPTO, constant);
		}

		byte[] result=null;
		byte[] folded = new byte[NFOLD_SIZE]; // seed input

		byte[] input = new byte[BLOCK_SIZE]; // seed input
		if (constant.length == BLOCK_SIZE) {
			System.arraycopy(constant,0,input,0,BLOCK_SIZE);
		} else {
			byte[] foldedConstant = new NFold(constant).fold(BLOCK_SIZE);
			System.arraycopy(foldedConstant,0,input,0,BLOCK_SIZE);
		}
		for (int i=0;i<NFOLD_SIZE;i+=BLOCK_SIZE) {
			result = des3encrypt(input,null,key,Cipher.ENCRYPT_MODE);
			if (NFOLD_SIZE-i <= BLOCK_SIZE) {
				System.arraycopy(result,0,folded,i,NFOLD_SIZE-i);
				break;
			} else {
				System.arraycopy(result,0,folded,i,BLOCK_SIZE);
			}
			System.arraycopy(result,0,input,0,BLOCK_SIZE);
		}

		Arrays.fill(input,(byte)0);
		Arrays.fill(result,(byte)0);
		byte[] derivedKey = makeKey(folded);
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug debug = new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[6]);
			debug.out(Krb5Debug.CRYPTO, DES3+strings[5]);
			debug.out(Krb5Debug.CRYPTO, derivedKey);
		}
		return derivedKey;
	} 

	/**
	 * Converts the given random to a des3 key, generating
	 * the parity bits.
	 *
	 * @param key the byte array representing the key random.
	 *
	 * @return the byte array representing the new DES3 key.
	 **/

	private final static byte[] makeKey(byte[] key) {
		if (key == null) {
			I18NException.throwIllegalArgumentException(strings[16]);
		}
		if (key.length != NFOLD_SIZE) {
			I18NException.throwIllegalArgumentException(strings[17],new Integer[] {new Integer(key.length),new Integer(NFOLD_SIZE)});
		}

		byte[] newKey = new byte[KEY_SIZE];

		// spread each 7 bytes over 8, the eighth byte collecting the low bits

		for (int i=0;i<3;i++) {
			System.arraycopy(key,i*7,newKey,i*8,7);
			newKey[i*8+7] = (byte)((
            	(( newKey[i*8+0] & 0xFF & 1) << 1) |
            	(( newKey[i*8+1] & 0xFF & 1) << 2) |
            	(( newKey[i*8+2] & 0xFF & 1) << 3) |
            	(( newKey[i*8+3] & 0xFF & 1) << 4) |
            	(( newKey[i*8+4] & 0xFF & 1) << 5) |
            	(( newKey[i*8+5] & 0xFF & 1) << 6) |
            	(( newKey[i*8+6] & 0xFF & 1) << 7) ));
			//update the parity
			DesParity.fixParity(newKey,i*8);
		}
		return newKey;
	}

}
