package com.adobe.csi.preference;

import com.adobe.csi.ncomm.AbstractCsiResponse;

/**
 * Plain holder for the answer about a stored preference; status tells whether it worked,
 * message carries any explanation.
 */
public class StorePreferenceResponse extends AbstractCsiResponse {

	/**
	 * Key of the preference this answer is about.
	 */
	private String key;

	private String message;

	/**
	 * Null until setStatus is called; nothing here sets a default.
	 */
	private StatusCode status;

	public String getKey() {
		return key;
	}

	public String getMessage() {
		return message;
	}

	public StatusCode getStatus() {
		return status;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStatus(StatusCode status) {
		this.status = status;
	}

}
