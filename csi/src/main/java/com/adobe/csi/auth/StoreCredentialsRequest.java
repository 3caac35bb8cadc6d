/*
 * Supplies a token and/or a login and password to remember for an extension's provider. It also
 * says whether the login should persist in the keychain.
 */
package com.adobe.csi.auth;

import com.adobe.csi.ncomm.AbstractCsiRequest;

public class StoreCredentialsRequest extends AbstractCsiRequest {
	private String extensionId;
	private AuthenticationToken authToken;
	/**
	 * When null, AuthenticationService leaves the keychain and in-memory credentials untouched,
	 * even if a password is set.
	 */
	private String userId;
	private String password;
	/**
	 * True writes the credentials to the keychain. False removes any keychain entry, so only the
	 * in-memory copy remains.
	 */
	private boolean store;

	public AuthenticationToken getAuthenticationToken() {
		return authToken;
	}

	public String getExtensionId() {
		return extensionId;
	}

	public String getPassword() {
		return password;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isStore() {
		return store;
	}

	public void setAuthenticationToken(AuthenticationToken token) {
		authToken = token;
	}

	public void setExtensionId(String extensionId) {
		this.extensionId = extensionId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setStore(boolean store) {
		this.store = store;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
