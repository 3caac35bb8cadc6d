/*
 * Response bean for a preference lookup. It carries the requested key, its value and type, an ok
 * or error status, and a message. The setters store what they receive without any checking.
 */
package com.adobe.csi.preference;

import com.adobe.csi.ncomm.AbstractCsiResponse;

public class RetrievePreferenceResponse extends AbstractCsiResponse {
	private String key;
	private String message;
	private StatusCode status;


	/**
	 * Held as the enum here, while IPreferenceService.retrievePreferenceType returns a String.
	 */
	private PreferenceType type;
	private String value;

	public String getKey() {
		return key;
	}

	public String getMessage() {
		return message;
	}

	public StatusCode getStatus() {
		return status;
	}

	public PreferenceType getType() {
		return type;
	}

	public String getValue() {
		return value;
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

	public void setType(PreferenceType type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
