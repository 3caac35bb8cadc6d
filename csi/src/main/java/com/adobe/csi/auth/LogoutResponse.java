package com.adobe.csi.auth;

import com.adobe.csi.ncomm.AbstractCsiResponse;

/**
 * Plain holder for the answer to a logout.
 */
public class LogoutResponse extends AbstractCsiResponse {

	/**
	 * Null until setStatusCode runs.
	 */
	private StatusCode statusCode;

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(StatusCode statusCode) {
		this.statusCode = statusCode;
	}
}
