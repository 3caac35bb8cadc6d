/*
 * Error codes carried by PreferencesException, each constant holding a fixed numeric code, 10000
 * to 10002.
 */
package com.adobe.csi.core.preferences;

public enum ErrorCodeEnum {

    INVALID_PARAMETER(10000),
    STORE_PREFS_FAILED(10001),
    RETRIEVE_PREFS_FAILED(10002);

    private ErrorCodeEnum(final int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    private final int errorCode;

}
