/*
 * Exception for service registry failures that carries an ErrorCode alongside the usual message
 * and cause.
 */
package com.adobe.csi.core;

public class ServiceRegistryException extends Exception {

	public enum ErrorCode {

		LOCK_ALREADY_ACQUIRED, LOCK_NOT_ACQUIRED, MANIFEST_CORRUPT, UNKNOWN, UNKNOWN_EXTENSION_ID;

	}

	private static final long serialVersionUID = 6287772618907434849L;

	private final ErrorCode errorCode;

	public ServiceRegistryException(ErrorCode errorCode) {
		super();
		this.errorCode = errorCode;
	}

	public ServiceRegistryException(String message, ErrorCode errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public ServiceRegistryException(String message, Throwable cause,
			ErrorCode errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public ServiceRegistryException(Throwable cause, ErrorCode errorCode) {
		super(cause);
		this.errorCode = errorCode;
	}

	/**
	 * A null code passed to any constructor is reported as UNKNOWN, so callers can switch on the
	 * result without a null check.
	 */
	public ErrorCode getErrorCode() {
		return errorCode == null ? ErrorCode.UNKNOWN : errorCode;
	}

}
