/*
 * Converts bytes to and from Base64 text using the standard alphabet with '=' padding, and can
 * wrap the output into lines of 76 characters. Encoding zero-pads the input to a multiple of 3 and
 * maps each 3-byte group to four characters. It then replaces the characters that came from the
 * zero padding with '='. Decoding strips whitespace and decodes the last quadruple first, because
 * its padding decides the output length. It then fills in the remaining groups from the start.
 */
package com.syleto.cripto;

//Base64 encoding using just the standard Java SE libraries 

public abstract class Base64Util {

	public final static int NO_OPTIONS = 0x00;
	/**
	 * This is a bit flag tested in encode; any other bits in options are ignored.
	 */
	public final static int BREAK_LINES = 0x02;


	private final static char NEW_LINE = 10;
	private final static char PAD = '=';
	private final static int MAX_LINE_LENGTH = 76;

	/**
	 * Reverse lookup table indexed by byte value. Alphabet characters map to 0..63, and every
	 * other entry is -1, which the decoder treats as corrupt input.
	 */
	private final static byte[] BASE64_DECODE_ALPHABET = getBase64DecodeAphabet();
	private final static char[] BASE54_ALPHABET = getBase64Alphabet();

	private static byte[] getBase64DecodeAphabet() {

		int i = 0;

		byte arr[] = new byte[255];
		for (i = 0; i < 255; i++) {
			arr[i] = -1;
		}

		for (i = 'Z'; i >= 'A'; i--) {
			arr[i] = (byte) (i - 'A');
		} // end for: uppercase

		for (i = 'z'; i >= 'a'; i--) {
			arr[i] = (byte) (i - 'a' + 26);
		} // end for: lowercase

		for (i = '9'; i >= '0'; i--) {
			arr[i] = (byte) (i - '0' + 52);
		} // end for: digits

		arr['+'] = 62;
		arr['/'] = 63;

		return arr;
	}

	private static char[] getBase64Alphabet() {

		int i = 0, j = 0;
		char arr[] = new char[64];

		// 0 - 25 A-Z
		for (i = 0; i <= 25; i++) {
			arr[i] = (char) (65 + i);
		}

		// 26 - 51 a-z
		for (i = 26, j = 0; i <= 51; i++, j++) {
			arr[i] = (char) (97 + j);
		}

		// 52 - 61 0-9
		for (i = 52, j = 0; i <= 61; i++, j++) {
			arr[i] = (char) (48 + j);
		}

		arr[62] = '+';
		arr[63] = '/';

		return arr;
	}

	private Base64Util() {
		// empty const
	}

	/**
	 * Returns null instead of throwing if the UTF-8 conversion fails.
	 */
	public static final String encode(final String inputCLEAR, final int options) {

		String result= null;
		try {
			result = encode(inputCLEAR.getBytes("UTF-8"), options);
		} catch (Exception exc) {
		}
		return result;
	}

	public static final String encode(final String inputCLEAR) {

		return encode(inputCLEAR, NO_OPTIONS);
	}

	public static final String encode(final byte[] inputCLEAR, final int options) {

		StringBuffer buffer = new StringBuffer();

		int factor = 0, s = 0, u = 0, i = 0, f = 0, r = 0;
		int currentSize = 0, size = 0;
		boolean breakLines = false;

		factor = 3;
		currentSize = inputCLEAR.length;
		// r is the number of bytes left over after full triples, and s is the number of padding
		// bytes needed. For 4 input bytes, r is 1, s is 2 and the padded length is 6.
		u = r = currentSize % factor; // REST
		s = (factor - r) % factor;
		size = (u == 0) ? currentSize : (currentSize + s);

		byte[] padded = zeroPad(size, inputCLEAR);

		for (i = 0; i < padded.length; i += factor) {

			// Packs three bytes, made unsigned with & 0xff, into a 24-bit value, then slices it
			// into four 6-bit alphabet indexes.
			int j = ((padded[i] & 0xff) << 16)
					+ ((padded[i + 1] & 0xff) << 8)
					+ (padded[i + 2] & 0xff);

			buffer.append(
					BASE54_ALPHABET[(j >> 18) & 0x3f]).append(
					BASE54_ALPHABET[(j >> 12) & 0x3f]).append(
					BASE54_ALPHABET[(j >> 6) & 0x3f]).append(
					BASE54_ALPHABET[j & 0x3f]);
		}
		// end for: each triplet

		f = buffer.length();
		// The zero padding produced s trailing characters that carry no data, and they are swapped
		// for the same number of '='. The 4-byte example yields 8 characters ending in two '='.
		// Empty input yields an empty string.
		buffer.delete(f - s, f);
		buffer.append(new String(new char[] { PAD, PAD }).substring(0, s));

		// Comprobar si se partio a lo largo o no
		breakLines = (options & BREAK_LINES) == BREAK_LINES ? true : false;
		if (breakLines)
			splitLines(buffer);

		return buffer.toString();

	}

	public static final String encode(final byte[] inputCLEAR) {
		return encode(inputCLEAR, NO_OPTIONS);
	}

	public static final byte[] decode(final String inputENC) throws Exception {

		// Null input returns null rather than throwing.
		byte[] result = inputENC == null ? null : decodeInternal(inputENC
				.getBytes("UTF-8"));
		return result;

	}

	private static byte[] zeroPad(final int len, final byte[] bytes) {

		byte[] result = new byte[len];
		System.arraycopy(bytes, 0, result, 0, bytes.length);
		return result;
	}

	/**
	 * Inserts a newline after every 76 characters, with none at the end. Each insert lengthens the
	 * buffer, so the next start index skips past the newline. For example, a 200-character string
	 * breaks at 76 and 153, giving lines of 76, 76 and 48.
	 */
	private static void splitLines(StringBuffer input) {

		int nextChunkSize = 0;
		int indexInit = 0;
		nextChunkSize = Math.min(input.length() - indexInit, MAX_LINE_LENGTH);

		while (indexInit + nextChunkSize < input.length()) {
			// insert a newline can get length + 1

			input.insert(indexInit + nextChunkSize, NEW_LINE);
			indexInit = indexInit + nextChunkSize + 1;
			nextChunkSize = Math.min(input.length() - indexInit,
					MAX_LINE_LENGTH);
		}

	}

	private static final byte[] decodeInternal(byte[] inputENC)
			throws Exception {

		byte decodeData[];
		byte b1, b2, b3, b4, d3, d4;
		// Whitespace is compacted out in place, so from here on only the first inputLength bytes
		// of the array are meaningful.
		int inputLength = removeWhiteSpace(inputENC);

		if (inputLength % 4 != 0) {
			throw new Exception("inputENC seems corrupt");
		}

		int numberQuadruple = inputLength / 4;
		decodeData = null;
		if (numberQuadruple == 0) {
			decodeData = new byte[0];
			return decodeData;
		}
		int encodedIndex = 0;
		int dataIndex = 0;
		// Padding can only appear in the last quadruple, so that quadruple is decoded first to fix
		// the output length. With three quadruples, it starts at index 8 and its bytes go to index
		// 6 onward.
		dataIndex = (numberQuadruple - 1) * 4;
		encodedIndex = (numberQuadruple - 1) * 3;
		b1 = BASE64_DECODE_ALPHABET[inputENC[dataIndex++] & 0xff];
		b2 = BASE64_DECODE_ALPHABET[inputENC[dataIndex++] & 0xff];
		if (b1 == -1 || b2 == -1) {
			throw new Exception("inputENC seems corrupt");
		}
		b3 = BASE64_DECODE_ALPHABET[(d3 = inputENC[dataIndex++]) & 0xff];
		b4 = BASE64_DECODE_ALPHABET[(d4 = inputENC[dataIndex++]) & 0xff];
		// A bad third or fourth character is accepted only as padding. Two '=' give one output
		// byte, a data character followed by '=' gives two, and anything else is corrupt. In both
		// padded cases the unused low bits must be zero.
		if (b3 == -1 || b4 == -1) {

			// Comprobar pad
			if (isPad(d3) && isPad(d4)) {
				// Dos pads
				if ((b2 & 0xf) != 0) {
					// Estado no válido
					throw new Exception("inputENC seems corrupt");
				}
				decodeData = new byte[encodedIndex + 1];
				decodeData[encodedIndex] = (byte) (b1 << 2 | b2 >> 4);
			} else if (!isPad(d3) && isPad(d4)) {

				// Un pad
				if ((b3 & 0x3) != 0) {
					// Estado no valido
					throw new Exception("inputENC seems corrupt");
				}
				decodeData = new byte[encodedIndex + 2];
				decodeData[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
				decodeData[encodedIndex] = (byte) ((b2 & 0xf) << 4 | b3 >> 2 & 0xf);

			} else {

				// Pad no valido
				throw new Exception("inputENC seems corrupt");
			}
		}
		else{
			decodeData = new byte[encodedIndex + 3];
			decodeData[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
			decodeData[encodedIndex++] = (byte) ((b2 & 0xf) << 4 | b3 >> 2 & 0xf);
			decodeData[encodedIndex++] = (byte) (b3 << 6 | b4);
		}
		encodedIndex = 0;
		dataIndex = 0;
		// Decodes the remaining quadruples from the start. Since '=' maps to -1, padding found
		// anywhere before the last quadruple is rejected here.
		for (int i = numberQuadruple - 1; i > 0; i--) {

			b1 = BASE64_DECODE_ALPHABET[inputENC[dataIndex++] & 0xff];
			b2 = BASE64_DECODE_ALPHABET[inputENC[dataIndex++] & 0xff];
			b3 = BASE64_DECODE_ALPHABET[inputENC[dataIndex++] & 0xff];
			b4 = BASE64_DECODE_ALPHABET[inputENC[dataIndex++] & 0xff];
			if (b1 == -1 || b2 == -1 || b3 == -1 || b4 == -1) {
				throw new Exception("inputENC seems corrupt");
			}
			decodeData[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
			// The shift binds tighter than &, so this takes the top four bits of b3.
			decodeData[encodedIndex++] = (byte) ((b2 & 0xf) << 4 | b3 >> 2
					& 0xf);
			decodeData[encodedIndex++] = (byte) (b3 << 6 | b4);
		}
		return decodeData;

	}

	/**
	 * Returns the new logical length; the array's bytes past that length are left as they were.
	 */
	private static int removeWhiteSpace(byte[] data) {
		if (data == null)
			return 0;
		int newSize = 0;
		int len = data.length;
		for (int i = 0; i < len; i++) {
			if (!isWhiteSpace(data[i]))
				data[newSize++] = data[i];
		}

		return newSize;
	}

	private static final boolean isWhiteSpace(byte octect) {
		return octect == 32 || octect == 13 || octect == 10 || octect == 9;
	}

	private static final boolean isPad(byte octect) {
		return octect == 61;
	}

}
