/*
 * A checked exception that pairs a message, and optionally a cause, with an ErrorCodeEnum value
 * that the catcher reads back through getErrorCode.
 */
package com.adobe.csi.core.preferences;

public class PreferencesException extends Exception {

    public PreferencesException(final ErrorCodeEnum messageCode, final String message) {
        super(message);

        this.errorCode = messageCode;
    }

    public PreferencesException(final ErrorCodeEnum messageCode, final String message, final Throwable caughtException) {
        super(message, caughtException);

        this.errorCode = messageCode;
    }

    public ErrorCodeEnum getErrorCode() {
        return errorCode;
    }

    private static final long serialVersionUID = -7900276920466737775L;

    /**
     * Final, so the code set at construction stays with the exception.
     */
    private final ErrorCodeEnum errorCode;

}
