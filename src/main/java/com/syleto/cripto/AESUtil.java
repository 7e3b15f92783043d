/*
 * Encrypts and decrypts byte arrays and strings with AES under a key derived from a password. The
 * data is processed in fixed-size chunks, and each chunk is padded and encrypted on its own. The
 * public methods wrap the array in streams and hand it to a chunk loop. The string forms add UTF-8
 * conversion and hex text via HEXUtil. Decryption must split the data at the same chunk boundaries
 * that encryption produced, and the two chunk-size constants keep those boundaries in step.
 */
package com.syleto.cripto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class AESUtil {

	/**
	 * PKCS5 padding adds a whole extra 16-byte block when the input length is already a multiple
	 * of 16. Each 1024-byte plaintext chunk therefore becomes 1040 bytes of ciphertext, and
	 * decryption reads in 1040-byte pieces.
	 */
	private final static int READ_CHUNK_SIZE = 1040;
	private final static int WRITE_CHUNK_SIZE = 1024;

	private AESUtil() {
		// empty const
	};

	public static final byte[] encrypt(String pwd, final byte[] input)
			throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(input);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		AESUtil.internalEncryptByChunks(pwd, input.length, bais, baos);
		bais.close();
		baos.close();
		return baos.toByteArray();
	}

	public static final String encrypt(String pwd, final String input)
			throws Exception {
		byte[] inputCLEAR = input.getBytes("UTF-8");
		byte[] rawResult = AESUtil.encrypt(pwd, inputCLEAR);
		String result = HEXUtil.encode(rawResult);
		return result;

	}

	public static final byte[] decrypt(String pwd, final byte[] input)
			throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(input);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		AESUtil.internalDecryptByChunks(pwd, input.length, bais, baos);
		bais.close();
		baos.close();
		return baos.toByteArray();
	}

	public static final String decrypt(String pwd, final String input)
			throws Exception {
		byte[] inputENC = HEXUtil.decode(input);
		byte[] rawResult = AESUtil.decrypt(pwd, inputENC);
		return new String(rawResult, "UTF-8");
	}

	private static final void internalEncryptByChunks(String pwd,
			final int inputSize, final InputStream inputCLEAR,
			final OutputStream outputENC) throws Exception {
		try {
			Cipher cipher = internalGetCipher(pwd, Cipher.ENCRYPT_MODE);

			int chunks;
			// This is ceiling division. For example, 2500 bytes gives 2 full chunks plus one of
			// 452 bytes, so 3 chunks. Empty input gives 0 chunks and empty output.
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
					// doFinal pads this chunk alone and leaves the cipher reset, so the same
					// instance can serve the next chunk. The 452-byte tail becomes 464 bytes, for
					// 2544 bytes in all.
					byte[] rawResult = internalEncryptChunk(buf, cipher);
					int sizeResult = rawResult.length;
					outputENC.write(rawResult, 0, rawResult.length);
				} else {
					break;
				}
			}

		} catch (IOException ioe) {
			// Stream errors are printed and not rethrown, so the caller gets whatever was written
			// before the failure. Cipher errors still propagate.
			ioe.printStackTrace();
		}
	}

	private static final void internalDecryptByChunks(String pwd,
			final int inputSize, final InputStream inputENC,
			final OutputStream outputCLEAR) throws Exception {

		byte buf[] = new byte[READ_CHUNK_SIZE];

		try {

			Cipher cipher = internalGetCipher(pwd, Cipher.DECRYPT_MODE);

			int chunks;
			// This reproduces the encryption boundaries. For example, 2544 bytes is 2 pieces of
			// 1040 plus a 464-byte tail, and each piece is decrypted and unpadded separately.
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
					byte[] rawResult = internalDecryptChunk(buf, cipher);
					outputCLEAR.write(rawResult, 0, rawResult.length);

				} else {
					break;
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private static final byte[] internalEncryptChunk(
			final byte[] inputCLEAR, Cipher cipher) throws Exception {
		byte[] encrypted = cipher.doFinal(inputCLEAR);
		return encrypted;
	}

	private static final byte[] internalDecryptChunk(
			final byte[] inputENC, Cipher cipher) throws Exception {
		byte[] decrypted = cipher.doFinal(inputENC);
		return decrypted;
	}

	//La clave es el hash MD5 en bruto de la semilla: siempre 16 bytes
	private static final byte[] getRawKey(byte[] seed) throws Exception { 
				
		byte[] raw = MD5Util.getMD5HashRaw(seed);
				
		return raw;
	}

	private static final Cipher internalGetCipher(String pwd, int mode)
			throws Exception {
		// Hashing the UTF-8 password gives an AES-128 key. ECB mode takes no IV, so setting up the
		// cipher depends on the password alone, and a decrypting call rebuilds the same key.
		byte[] rawKey = getRawKey(pwd.getBytes("UTF-8"));
		Key key = new SecretKeySpec(rawKey, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
		cipher.init(mode, key);
		return cipher;
	}

}
