/*
 * Request bean carrying one preference to store: its key, its value and a PreferenceType tag. The
 * fields are plain properties with no validation.
 */
package com.adobe.csi.preference;

import com.adobe.csi.ncomm.AbstractCsiRequest;

public class StorePreferenceRequest extends AbstractCsiRequest {
	private String key;

	private PreferenceType type;

	/**
	 * Held as text, whatever the type tag says.
	 */
	private String value;
	
	/*
	 * our system use type String for actual value;
	 * */

	public String getKey() {
		return key;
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

	public void setType(PreferenceType type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
