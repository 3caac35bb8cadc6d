package com.adobe.csi.auth;

import com.adobe.csi.ncomm.AbstractCsiResponse;

/**
 * Plain holder for the answer of the service; status tells whether it worked,
 * message carries any explanation.
 */
public class DeleteCredentialsResponse extends AbstractCsiResponse {

	/**
	 * Both fields are null until their setters run; nothing checks that a status was set.
	 */
	private StatusCode status;
	private String message;

	public String getMessage() {
		return message;
	}

	public StatusCode getStatus() {
		return status;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStatus(StatusCode status) {
		this.status = status;
	}
}
