package com.adobe.drive.utils;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

/**
 * Provides functionality for Base64 encode / decode. Provides wrapper for codec
 * used, however Strategy pattern allows alternative codec, if necessary.
 */
public final class Base64Strategy {
	/**
	 * ISO-Latin-1 encoding has one-to-one mapping with containing lower 256
	 * Unicode values. For all other encodings bytes higher than 255 will be
	 * mapped to question-marks.
	 */
	public static final String ISO_LATIN_1_ENCODING = "8859_1"; // NON-NLS-1

	/**
	 * The codec has no state, so the synchronized keyword on the encode methods adds only locking.
	 */
	private static final IBase64Codec BASE64_CODEC = new CommonsBase64Codec();

	private Base64Strategy() {
	}

	/**
	 * Encodes an array of bytes to Base64 char array.
	 * 
	 * @param bytesToEncode
	 *            byte array to encode
	 * @return Base64-encoded byte array
	 */
	public static synchronized byte[] encode(byte[] bytesToEncode) {
		// Returns Base64 text with no line breaks. Null input is not guarded here.
		return BASE64_CODEC.encodeBuffer(bytesToEncode);
	}

	/**
	 * Encodes an array of bytes to Base64 string.
	 * <p>
	 * This method view bytes as ISO-Latin-1 (8859_1) Unicode values.
	 * 
	 * @param bytesToEncode
	 *            byte array to encode
	 * @return Base64' encoded string
	 */
	public static synchronized String encodeToString(byte[] bytesToEncode) {
		try {
			// Base64 output is pure ASCII, so the Latin-1 conversion gives one char per byte with
			// no loss.
			return new String(BASE64_CODEC.encodeBuffer(bytesToEncode), ISO_LATIN_1_ENCODING);
		} catch (UnsupportedEncodingException e) {
			// Every conforming JVM provides Latin-1, so this branch is not expected to run.
			return ""; // NON-NLS-1
		}
	}

	/**
	 * Decodes an array of bytes from Base64-encoded bytes.
	 * 
	 * @param bytesToDecode
	 *            Base64-encoded array of bytes
	 * @return decoded byte array
	 */
	public static byte[] decode(byte[] bytesToDecode) {
		return BASE64_CODEC.decodeBuffer(bytesToDecode);
	}

	/**
	 * Decodes an array of bytes from Base64 string.
	 * <p>
	 * This method view bytes as ISO-Latin-1 (8859_1) Unicode values.
	 * 
	 * @param string
	 *            Base64-encoded string
	 * @return decoded byte array
	 */
	public static byte[] decodeFromString(String string) {
		try {
			// A character above 255 becomes '?', which the decoder then ignores as not being
			// Base64.
			return BASE64_CODEC.decodeBuffer(string.getBytes(ISO_LATIN_1_ENCODING));
		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
	}

	public interface IBase64Codec {
		/**
		 * Encodes an array of bytes to Base64 char array
		 * 
		 * @param buffer
		 *            byte array to encode, can not be 'null'
		 */
		public byte[] encodeBuffer(final byte[] buffer);

		/**
		 * Decodes an base64 string to an array of bytes
		 * 
		 * @param base64String
		 *            Base64-encoded string, can not be 'null'
		 */
		public byte[] decodeBuffer(final byte[] base64String);
	}

	/**
	 * Codec that uses Apache Commons Codec.
	 */
	public static class CommonsBase64Codec implements IBase64Codec {
		public CommonsBase64Codec() {
		}

		public byte[] encodeBuffer(final byte[] buffer) {
			return Base64.encodeBase64(buffer);
		}

		public byte[] decodeBuffer(final byte[] base64String) {
			// Characters that are not Base64 are skipped rather than rejected.
			return Base64.decodeBase64(base64String);
		}
	}

}
