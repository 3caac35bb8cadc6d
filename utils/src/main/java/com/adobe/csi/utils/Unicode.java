package com.adobe.csi.utils;

import com.ibm.icu.text.Normalizer;

import java.io.UnsupportedEncodingException;

/**
 * Utilities for dealing with Unicode strings
 */
public final class Unicode
{
    public static final String UTF8 = "UTF8";

    public static final byte NFC = 0x01;

    public static final byte NFD = 0x02;

    public static final byte NFKC = 0x03;

    public static final byte NFKD = 0x04;

    public static final byte DEFAULT_NF = NFC;

    private Unicode()
    {
        // Only static accessors.
    }

    /**
     * @param toNorm A unicode string.
     * @return The formed in the default normalization form (NFC)
     * @see #DEFAULT_NF
     */
    public static String normalized(String toNorm)
    {
        /*
         * DEFAULT_NF is a *constant*, no need for a debug switch . . .
         */
        return Unicode.normalized(toNorm, DEFAULT_NF);
    }

    /**
     * @param toNorm A unicode string.
     * @param form What form to use.
     * @return The formed in the requested normalization form
     * @see Normalizer
     */
    public static String normalized(String toNorm, byte form)
    {
        String retVal = toNorm;
        // A null input is returned unchanged and not normalized.
        if (toNorm != null)
        {
            switch (form)
            {
                case NFC:
                    retVal = Normalizer.compose(toNorm, false, 0);
                    break;
                case NFD:
                    retVal = Normalizer.decompose(toNorm, false, 0);
                    break;
                case NFKC:
                    retVal = Normalizer.compose(toNorm, true, 0);
                    break;
                case NFKD:
                    retVal = Normalizer.decompose(toNorm, true, 0);
                    break;
                // An unknown form returns the input unchanged when assertions are off.
                default:
                    assert false : "Invalid form";
                    break;
            }
        }
        return retVal;
    }

    /**
     * @param str unicode string in Java internal format without escaping.
     * @return utf8 encoded version of the string without escaping
     */
    public static String getUTF8Encoded(String str) throws UnicodeStringFormatException, UnsupportedEncodingException
    {
        // Null passes through here, while encode itself asserts a non-null string.
        if (str == null)
        {
            return str;
        }
        return Unicode.encode(str, UTF8, false);
    }

    /**
     * @param str utf8 encoded string
     * @return A string in the Java internal format
     */
    public static String getUTF8Decoded(String str) throws UnicodeStringFormatException, UnsupportedEncodingException
    {
        if (str == null)
        {
            return str;
        }
        return Unicode.decode(str, UTF8, false);
    }

    /**
     * @param str Unicode String in the Java internal format
     * @return The String in the percent encoded utf8 byte sequence.
     * @see #encode(String, String, boolean)
     */
    public static String getUTF8PercentEncoded(String str) throws UnicodeStringFormatException,
        UnsupportedEncodingException
    {
        // Unlike getUTF8Encoded, this has no null check, so null reaches encode.
        return Unicode.encode(str, UTF8, true);
    }

    /**
     * @param str percent encoded utf8 byte sequence
     * @return A String in the Java internal format.
     * @see #decode(String, String, boolean)
     */
    public static String getUTF8PercentDecoded(String str) throws UnicodeStringFormatException,
        UnsupportedEncodingException
    {
        return decode(str, UTF8, true);
    }

    /**
     * @param unicodeStr Unicode string in the Java internal format
     * @param encoding the encoding that will be used to retrieve a byte sequence from the string
     * @return A encoded, and optionally escaped, string
     */
    public static String encode(String unicodeStr, String encoding, boolean doEscape)
        throws UnsupportedEncodingException, UnicodeStringFormatException
    {
        EscaperAbstract escaper = null;
        if (doEscape)
        {
            escaper = Escaper.getInstance();
        }
        return encode(unicodeStr, encoding, escaper);
    }

    /**
     * @param unicodeStr Unicode string in the Java internal format.
     * @param encoding the encoding that will be used to retrieve a byte sequence from the string.
     * @param escaper initialized escaper
     * @return A string of the encoded bytes, optionally escaped
     */
    public static String encode(String unicodeStr, String encoding, EscaperAbstract escaper)
        throws UnsupportedEncodingException, UnicodeStringFormatException
    {
        assert unicodeStr != null : "unicodeStr can not be null";
        assert encoding != null : "encoding can not be null";
        byte[] encBytes = unicodeStr.getBytes(encoding);
        char[] outChars = new char[encBytes.length];
        for (int i = 0; i < encBytes.length; i++)
        {
            // Each byte becomes one char in 0 to 255, so the result holds the raw encoded bytes as
            // Latin-1 chars: byte -61 becomes char 195.
            if (encBytes[i] >= 0)
            {
                outChars[i] = (char)encBytes[i];
            }
            else
            {
                outChars[i] = (char)(encBytes[i] + 256);
            }
        }
        if (escaper != null)
        {
            outChars = escaper.escape(outChars);
        }
        return new String(outChars);
    }

    /**
     * @param unicodeStr Unicode string in the Java internal format.
     * @param encoding the encoding that will be used to retrieve a byte sequence from the string.
     * @param escaper initialized escaper
     * @return A Byte array containing the encoded, and optionally escaped
     */
    public static byte[] toBytes(String unicodeStr, String encoding, EscaperAbstract escaper)
        throws UnsupportedEncodingException, UnicodeStringFormatException
    {
        assert unicodeStr != null : "unicodeStr can not be null";
        assert encoding != null : "encoding can not be null";
        byte[] encBytes = unicodeStr.getBytes(encoding);
        if (escaper != null)
        {
            encBytes = escaper.escape(encBytes);
        }
        return encBytes;
    }

    /**
     * @param toDecode, May be in the Java unicode internal format
     * @param encoding, unsupported values are the same as ones for String.getBytes(String)
     * @param doEscape, whether to unescape the string before decoding or not.
     * @return A Java unicode string
     */
    public static String decode(String toDecode, String encoding, boolean doEscape)
        throws UnsupportedEncodingException, UnicodeStringFormatException
    {
        assert toDecode != null : "toDecode can not be null";
        assert encoding != null : "encoding can not be null";
        if (doEscape)
        {
            toDecode = Escaper.getInstance().unescape(toDecode);
        }
        char[] outChars = toDecode.toCharArray();
        byte[] toencBytes = new byte[outChars.length];
        for (int i = 0; i < outChars.length; i++)
        {
            // A char is never negative, so this branch always runs and the cast keeps only the low
            // 8 bits. Input is expected to hold one byte per char, as encode produces.
            if (outChars[i] >= 0)
            {
                toencBytes[i] = (byte)outChars[i];
            }
            else
            {
                toencBytes[i] = (byte)(outChars[i] - 256);
            }
        }
        // The encoding must be one that String accepts, or UnsupportedEncodingException is thrown.
        return new String(toencBytes, encoding);
    }
}
