package com.adobe.csi.preference;

import com.adobe.csi.ncomm.AbstractCsiRequest;

/**
 * Holds one preference to store; value is always text, whatever its type.
 */
public class StorePreferenceRequest extends AbstractCsiRequest {
	private String key;

	private PreferenceType type;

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

	/**
	 * Parameter names here do not match the fields; each setter assigns only the field it is named
	 * after.
	 */
	public void setKey(String appKey) {
		this.key = appKey;
	}

	public void setType(PreferenceType appValue) {
		this.type = appValue;
	}

	public void setValue(String appType) {
		this.value = appType;
	}
}
