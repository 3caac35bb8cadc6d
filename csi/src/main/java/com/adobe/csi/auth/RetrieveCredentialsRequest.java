/*
 * Names the extension whose remembered credentials and token should be returned.
 */
package com.adobe.csi.auth;

import com.adobe.csi.ncomm.AbstractCsiRequest;

public class RetrieveCredentialsRequest extends AbstractCsiRequest {
	private String extensionId;

	public String getExtensionId() {
		return extensionId;
	}

	public void setExtensionId(String extensionId) {
		this.extensionId = extensionId;
	}
}
