package com.adobe.csi.utils;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

/**
 * <p>
 * Base64 Encoding and Decoding.
 * 
 */
public final class Base64Strategy {

  /**
   * ISO-LATIN-1 encoding
   */
  public static final String ISO_LATIN_1_ENCODING = "8859_1"; //$NON-NLS-1$

  /**
   * Strategy object for Buffer encoding/decoding.
   */
  public static interface IBase64Codec {
    /**
     * Encode a byte buffer.
     * @param buffer byte buffer to encode
     * @return byte array of encoded data
     */
    public byte[] encodeBuffer(byte[] buffer);

    /**
     * Decode an encoded buffer.
     * @param buffer buffer containing encoded data
     * @return byte array of decoded data.
     */
    public byte[] decodeBuffer(byte[] buffer);
  }
  /**
   * One shared codec instance is used; encode and decode go through it without per-call setup.
   */
  private static final IBase64Codec BASE64_CODEC = new CommonsBase64Codec(); 

  private Base64Strategy() {}
  
  /***
   * Encodes an array of bytes using the Base64 algorithm.
   * @param bytesToEncode bytes to encode.
   * @return bytes of Base64 encoded characters
   **/
  public static synchronized byte[] encode(final byte[] bytesToEncode) {
    return BASE64_CODEC.encodeBuffer(bytesToEncode);
  }



  /***
   * Encodes an array of bytes using the Base64 algorithm.
   * @param bytesToEncode bytes to encode.
   * @return String of Base64 encoded characters
   **/

  public static synchronized String encodeToString(final byte[] bytesToEncode) {
  	try {
  		// ISO-8859-1 maps each byte to one char, so the Base64 output turns into a String with no
  		// loss.
  		return new String(BASE64_CODEC.encodeBuffer(bytesToEncode), ISO_LATIN_1_ENCODING);	
  	} catch (UnsupportedEncodingException e) {
  		// If the charset lookup fails, an empty string is returned instead of an exception, so
  		// callers cannot tell this apart from encoding empty input.
  		return "";
  	}  	
  }



  /***
   * Decodes Base64 data into octects.
   * @param bytesToDecode Base64 encoded bytes
   * @return byte[] of decoded data
   **/
  public static byte[] decode(final byte[] bytesToDecode) {
    return BASE64_CODEC.decodeBuffer(bytesToDecode);
  }

  /***
   * Decodes Base64 data into octects.
   * @param bytesToDecode String of Base64 encoded characters
   * @return byte[] of decoded data
   */
  public static byte[] decodeFromString(final String bytesToDecode) {
  	try {
  		// This must use the same one-byte charset as encodeToString, so every char of a Base64
  		// string becomes exactly one byte.
  		return BASE64_CODEC.decodeBuffer(bytesToDecode.getBytes(ISO_LATIN_1_ENCODING));	
  	} catch (UnsupportedEncodingException e) {
  		// If the charset lookup fails, an empty array is returned and the failure stays silent.
  		return new byte[0];
  	}  	
  }
  
  /**
   * Codec backed by Apache Commons Codec.
   */
  public static class CommonsBase64Codec implements IBase64Codec {

		@Override
		public byte[] encodeBuffer(final byte[] buffer) {
			return Base64.encodeBase64(buffer);
		}

		@Override
		public byte[] decodeBuffer(final byte[] buffer) {
	    return Base64.decodeBase64(buffer);
		}
  }
}
