package com.adobe.csi.preference;

import com.adobe.csi.ncomm.AbstractCsiRequest;

/**
 * Names the key of the preference to retrieve.
 */
public class RetrievePreferenceRequest extends AbstractCsiRequest {

	/**
	 * Null until setKey is called; nothing here checks it.
	 */
	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
