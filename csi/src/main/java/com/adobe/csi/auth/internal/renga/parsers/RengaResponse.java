/*
 * Holds the outcome of one reply: a status fixed at construction, then either a token for OK, or
 * an error message and optional exception text for ERROR.
 */
package com.adobe.csi.auth.internal.renga.parsers;

import com.adobe.csi.auth.AuthenticationToken;

/**
 * Represents a response from Renga.
 *
 */
public class RengaResponse {

	public static enum StatusCode { OK, ERROR, };

	private StatusCode statusCode;
	private AuthenticationToken authToken;
	private String errorMessage;
	private String exceptionMessage;

	public RengaResponse(StatusCode statusCode) {
		super();

		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public void setAuthenticationToken(AuthenticationToken authToken) {
		// These asserts, like the others here, run only when assertions are enabled; otherwise the
		// value is stored whatever the status.
		assert statusCode == StatusCode.OK : "statusCode == StatusCode.OK";
		assert authToken != null : "authToken != null";
		this.authToken = authToken;
	}

	public AuthenticationToken getAuthenticationToken() {
		assert statusCode == StatusCode.OK : "statusCode == StatusCode.OK";
		return authToken;
	}

	public void setErrorMessage(String errorMessage) {
		assert statusCode == StatusCode.ERROR : "statusCode == StatusCode.ERROR";
		assert errorMessage != null : "errorMessage != null";
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		assert statusCode == StatusCode.ERROR : "statusCode == StatusCode.ERROR";

		// Joins both texts, e.g. "Bad login" and "Timeout" give "Bad login: Timeout"; with no
		// exception text the message is returned alone.
		return (exceptionMessage != null) ? errorMessage
				+ ": " + exceptionMessage : errorMessage ;
	}

	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}
}
