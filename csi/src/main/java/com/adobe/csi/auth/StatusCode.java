/*
 * Outcome codes for auth operations, each with an optional human-readable message and a coarse
 * "ok" or "error" string.
 */
package com.adobe.csi.auth;

public enum StatusCode {
	OK, ERROR("Operation failed"), ERROR_NO_SUCH_SERVICE("No such service"), ERROR_NO_SUCH_PROVIDER(
			"No authentication provider found"), ERROR_UNAUTHORIZED(
			"Unauthorized");

	private String message;

	StatusCode(String message) {
		this.message = message;
	}

	/**
	 * Used by OK, so OK's message is null.
	 */
	StatusCode() {
		this(null);
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Collapses every constant except OK to "error".
	 */
	public String getStatus() {
		String status = null;
		if (this == OK) {
			status = "ok";
		} else {
			status = "error";
		}
		return status;
	}
}
