package com.adobe.csi.utils;

import java.io.UnsupportedEncodingException;

final class Utils {

    private Utils() {
    }

    /**
     * Only the low byte is kept, and values 0 to 15 get a leading zero, so 10 gives "%0a" and 200
     * gives "%c8".
     */
    public static char[] byteToHex(char b) {
        String ret;
        if (b >= 0 && b <= 15) {
            ret = "%0" + Integer.toHexString(b & 0xFF);
        } else {
            ret = '%' + Integer.toHexString(b & 0xFF);
        }
        return ret.toCharArray();
    }

    public static void checkEncoding(String pEncoding)
            throws UnsupportedEncodingException {
        // Encoding a sample string throws if the JVM lacks the named charset, and the exception is
        // rethrown naming it.
        try {
            "test".getBytes(pEncoding);
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedEncodingException("unsupported encoding: "
                    + pEncoding);
        }

    }

    public static final class Debug {

        private Debug() {
        }

        public static String charArrayHexDump(char[] c) {
            if (c == null) {
                return null;
            }
            final String delim = "\\u";
            final int size = c.length;
            String retStr = "";
            for (int i = 0; i < size; ++i) {
                if (c[i] >= 0xD800 && c[i] <= 0xDBFF) {
                    if (i + 1 >= size) {
                        return "Invalid Surrogatecharacter";
                    }
                    if (c[i + 1] < 0xDC00 || c[i + 1] > 0xDFFF) {
                        return "Invalid Surrogatecharacter";
                    }
                    retStr += delim
                            + Integer.toHexString(0x10000 + (c[i] - 0xD800)
                            * 0x400 + (c[i + 1] - 0xDC00));
                    ++i;
                } else {
                    // Hex digits are not zero-padded.
                    retStr += delim + Integer.toHexString(c[i]);
                }
            }
            return retStr;
        }

        public static String byteArrayHexDump(byte[] b) {
            final int size = b.length;
            char[] c = new char[size];
            for (int i = 0; i < size; ++i) {
                // Masking makes bytes 0 to 255, so they never fall in the surrogate range.
                c[i] = (char) (b[i] & 0xFF);
            }
            return charArrayHexDump(c);
        }
    }
}
