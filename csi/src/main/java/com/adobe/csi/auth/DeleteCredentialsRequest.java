/*
 * Asks for the saved credentials of one extension to be removed.
 */
package com.adobe.csi.auth;

import com.adobe.csi.ncomm.AbstractCsiRequest;

public class DeleteCredentialsRequest extends AbstractCsiRequest {
	private String extensionId;
	/**
	 * AuthenticationService removes both the keychain entry and the in-memory pair, whichever
	 * value this flag holds.
	 */
	private boolean store;
	
	public String getExtensionId()
	{
		return extensionId;
	}
	
	public boolean isStore() {
		return store;
	}

	public void setExtensionId(String extensionId)
	{
		this.extensionId = extensionId;
	}

	public void setStore(boolean store) {
		this.store = store;
	}
}
