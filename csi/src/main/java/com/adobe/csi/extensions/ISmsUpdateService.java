/*
 * Declares an update check that reads an SMS manifest from a URL, given the ETag the caller last
 * saw. It also declares the result type, which carries an ETag, and a checked exception that tags
 * every failure with an ErrorCode category. Callers can branch on that category instead of parsing
 * messages.
 */
package com.adobe.csi.extensions;

import java.net.URL;

public interface ISmsUpdateService
{      
    /**
     * Implementations report every failure through SmsUpdateException, so callers need to handle
     * only this one checked type. They can read its ErrorCode to tell I/O, XML and manifest
     * problems apart.
     */
    public SmsUpdateResult checkForUpdates(URL smsManifest, String currentETag) throws SmsUpdateException;
        
    public class SmsUpdateResult
    {
        private String eTag;
        
        public SmsUpdateResult(String eTag)
        {
            this.eTag = eTag;
        }
    
        public String getETag()
        {
            return eTag;
        }
    }
    
    public class SmsUpdateException extends Exception
    {
        private static final long serialVersionUID = 6151673940946883861L;

        public static enum ErrorCode
        {
            UNKNOWN,
            IO_ERROR,
            XML_ERROR,
            INVALID_SMS_MANIFEST,
            CUSTOM
        };
        
        /**
         * The code is stored exactly as passed to the constructor, with no default. If null is
         * passed, getErrorCode returns null and toString prints "null".
         */
        private ErrorCode errorCode;
        
        public SmsUpdateException(ErrorCode errorCode)
        {
            this.errorCode = errorCode;
        }
        
        public SmsUpdateException(ErrorCode errorCode, String message)
        {
            super(message);
            this.errorCode = errorCode;
        }
        
        public SmsUpdateException(ErrorCode errorCode, String message, Throwable cause)
        {
            super(message, cause);
            this.errorCode = errorCode;
        }

        public SmsUpdateException(ErrorCode errorCode, Throwable cause)
        {
            super(cause);
            this.errorCode = errorCode;
        }
        
        public ErrorCode getErrorCode()
        {
            return errorCode;
        }
        
        /**
         * Prefixes the standard Throwable text with the code. For example, an IO_ERROR built from
         * a cause prints IO_ERROR, a colon, the exception class name and then the cause's own
         * toString as the message.
         */
        @Override
        public String toString()
        { 
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(errorCode);
            stringBuilder.append(": ");
            stringBuilder.append(super.toString());
            return stringBuilder.toString();
        }
    }
}
