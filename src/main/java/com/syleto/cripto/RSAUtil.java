/*
 * Encrypts and decrypts short byte arrays and strings with 512-bit RSA, and creates key pairs
 * serialized as Base64 text. A serialized key is the Base64 of a comma-separated triple: the
 * cipher mode number, the modulus and the exponent. internalSaveKey writes this form, and
 * internalReadKeyFrom parses it back into a public or private key. Data is split into 53-byte
 * plaintext chunks, and each chunk is encrypted into a 64-byte block. Decryption reads the data
 * back in 64-byte blocks. The string forms add UTF-8 and hex conversion via HEXUtil.
 */
package com.syleto.cripto;

import com.syleto.utils.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public abstract class RSAUtil {

	/**
	 * Ten full 53-byte chunks. Larger inputs are rejected before any key is read, which caps the
	 * ciphertext at 640 bytes.
	 */
	private static final int MAX_SIZE = 530; 

	private final static int READ_CHUNK_SIZE = 64;
	/**
	 * A 512-bit key gives 64-byte blocks, and PKCS#1 v1.5 padding takes 11 bytes of each block.
	 * That leaves at most 53 bytes of plaintext per block.
	 */
	private final static int WRITE_CHUNK_SIZE = 53;

	private RSAUtil() {

	};

	public static final byte[] encrypt(String key_b64, final byte[] inputCLEAR)
			throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(inputCLEAR);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		RSAUtil.internalEncryptByChunks(key_b64, inputCLEAR.length, bais, baos);
		bais.close();
		baos.close();
		return baos.toByteArray();
	}

	public static final String encrypt(String key_b64, final String inputCLEAR)
			throws Exception {
		byte[] inputCLEAR_RAW = inputCLEAR.getBytes("UTF-8");
		byte[] rawResult = RSAUtil.encrypt(key_b64, inputCLEAR_RAW);
		String result = HEXUtil.encode(rawResult);
		return result;

	}

	public static final byte[] decrypt(String key_b64, final byte[] inputENC)
			throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(inputENC);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int inputSize = inputENC.length;
		RSAUtil.internalDecryptByChunks(key_b64, inputSize, bais, baos);
		byte[] inputCLEAR = baos.toByteArray();
		bais.close();
		baos.close();
		return inputCLEAR;
	}

	public static final String decrypt(String key_b64, final String inputHEX)
			throws Exception {
		byte[] inputENC = HEXUtil.decode(inputHEX);
		byte[] rawResult = RSAUtil.decrypt(key_b64, inputENC);
		return new String(rawResult, "UTF-8");
	}

	public final static String[] createNewKeys() throws Exception {

		return internalCreateNewKeys();
	}


	private static final void internalEncryptByChunks(String key_b64,
			final int inputSize, final InputStream inputCLEAR,
			final OutputStream outputENC) throws Exception {

		// The size check comes first, so an oversized input fails even when the key text is
		// malformed.
		if(inputSize > MAX_SIZE){

			throw new Exception("input is to long! check max size");
		}
		try {

			Key key= RSAUtil.internalReadKeyFrom(key_b64);
			Cipher cipher = internalGetCipher(key, Cipher.ENCRYPT_MODE);
			int chunks;
			// For example, 120 bytes makes chunks of 53, 53 and 14 bytes. Each is encrypted to 64
			// bytes, giving 192 bytes of output. Empty input writes nothing.
			if (inputSize % WRITE_CHUNK_SIZE == 0) {
				chunks = inputSize / WRITE_CHUNK_SIZE;
			} else {
				chunks = inputSize / WRITE_CHUNK_SIZE + 1;
			}

			byte buf[] = new byte[WRITE_CHUNK_SIZE];
			for (int i = 0; i < chunks; i++) {
				if ((inputSize % WRITE_CHUNK_SIZE != 0) && (i == (chunks - 1))) {
					buf = new byte[inputSize % WRITE_CHUNK_SIZE];
				}

				int bytesRead = 0;
				if ((bytesRead = inputCLEAR.read(buf, 0, buf.length)) != -1) {
					// doFinal completes one RSA block and resets the cipher, so the same instance
					// is reused for the next chunk.
					byte[] rawResult = internalEncryptChunk(key, buf, cipher);
					int sizeResult = rawResult.length;
					outputENC.write(rawResult, 0, rawResult.length);
				} else {
					break;
				}
			}

		} catch (IOException ioe) {
			// Stream errors are printed and not rethrown, so the caller receives the output
			// written so far.
			ioe.printStackTrace();
		}
	}

	private static final void internalDecryptByChunks(String key_b64,
			final int inputSize, final InputStream inputENC,
			final OutputStream outputCLEAR) throws Exception {

		byte buf[] = new byte[READ_CHUNK_SIZE];

		try {

			Key key= RSAUtil.internalReadKeyFrom(key_b64);
			Cipher cipher = internalGetCipher(key, Cipher.DECRYPT_MODE);
			int chunks;
			// The 192-byte example splits into three 64-byte blocks. Each block decrypts back to
			// the 53 or fewer bytes it came from, so the pieces concatenate back to the original
			// plaintext.
			if (inputSize % READ_CHUNK_SIZE == 0) {
				chunks = inputSize / READ_CHUNK_SIZE;
			} else {
				chunks = inputSize / READ_CHUNK_SIZE + 1;
			}

			for (int i = 0; i < chunks; i++) {
				if ((inputSize % READ_CHUNK_SIZE != 0) && (i == (chunks - 1))) {
					buf = new byte[inputSize % READ_CHUNK_SIZE];
				}

				int bytesRead = 0;
				if ((bytesRead = inputENC.read(buf)) != -1) {
					byte[] rawResult = internalDecryptChunk(key, buf, cipher);
					outputCLEAR.write(rawResult, 0, rawResult.length);

				} else {
					break;
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private static final byte[] internalEncryptChunk(final Key key,
			final byte[] inputCLEAR, Cipher cipher) throws Exception {
	
		return cipher.doFinal(inputCLEAR);
	}

	private static final byte[] internalDecryptChunk(final Key key,
			final byte[] inputENC, Cipher cipher) throws Exception {
	
		return cipher.doFinal(inputENC);
	}

	private static final Cipher internalGetCipher(final Key key, final int mode)
			throws Exception {

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		return cipher;
	}
	
	private static final Key internalCreateKey(final int keyType, final BigInteger mod,
			final BigInteger exp) throws Exception {

		KeyFactory fact = KeyFactory.getInstance("RSA");
		Key key;

		// The mode number stored with the key decides its type: ENCRYPT_MODE marks a public key,
		// and any other value is read as private. The same modulus and exponent fields fill either
		// spec.
		if (keyType == Cipher.ENCRYPT_MODE) {

			KeySpec keySpec = new RSAPublicKeySpec(mod, exp);
			key = fact.generatePublic(keySpec);
		} else {
			KeySpec keySpec = new RSAPrivateKeySpec(mod, exp);
			key = fact.generatePrivate(keySpec);
		}
		return key;
	}
	
	private static Key internalReadKeyFrom(String content_b64) throws Exception {

		byte[] contentCLEAR = Base64Util.decode(content_b64);
		// The decoded text is split on commas into the mode number, the modulus and the exponent,
		// all written in decimal.
		String[] parts = ArrayUtils.tokenateString(new String(contentCLEAR),
				",");

		int keyType = Integer.valueOf(parts[0]);
		BigInteger mod = new BigInteger(parts[1]);
		BigInteger exp = new BigInteger(parts[2]);
		return internalCreateKey(keyType, mod, exp);
	}

	private static final String internalSaveKey(KeyFactory fact, Key key)
			throws Exception {

		BigInteger mod;
		BigInteger exp;
		String keyType;

		// A public key is tagged with ENCRYPT_MODE and a private key with DECRYPT_MODE.
		// internalCreateKey later uses this tag to choose the spec type.
		if (key instanceof PublicKey) {
			RSAPublicKeySpec publicKeySpec = fact.getKeySpec(key,
					RSAPublicKeySpec.class);
			mod = publicKeySpec.getModulus();
			exp = publicKeySpec.getPublicExponent();
			keyType = String.valueOf(Cipher.ENCRYPT_MODE);

		} else if (key instanceof PrivateKey) {
			RSAPrivateKeySpec privateKeySpec = fact.getKeySpec(key,
					RSAPrivateKeySpec.class);
			mod = privateKeySpec.getModulus();
			exp = privateKeySpec.getPrivateExponent();
			keyType = String.valueOf(Cipher.DECRYPT_MODE);

		} else {

			throw new Exception("Invalid key..");
		}

		String[] tokens = { keyType, mod.toString(), exp.toString() };
		String resultCLEAR = ArrayUtils.createTokenableString(tokens, ",");
		// The Base64 of this text is what createNewKeys returns and what encrypt and decrypt take
		// as key_b64.
		String result_b64 = Base64Util.encode(resultCLEAR.getBytes(),
				Base64Util.NO_OPTIONS);
		return result_b64;

	}

	private final static String[] internalCreateNewKeys() throws Exception {
		// Generating RSA Keys
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		// The 512-bit modulus fixes the 64-byte block and 53-byte chunk sizes above. Changing the
		// key size means changing both constants and MAX_SIZE to match.
		keyGen.initialize(512);

		final KeyPair kp = keyGen.generateKeyPair();
		final Key publicKey = kp.getPublic();
		final Key privateKey = kp.getPrivate();

		KeyFactory fact = KeyFactory.getInstance("RSA");

		String publicKey_b64 = internalSaveKey(fact, publicKey);
		String privateKey_b64 = internalSaveKey(fact, privateKey);

		// Index 0 holds the public key and index 1 holds the private key.
		return new String[] { publicKey_b64, privateKey_b64 };
	}

}
