/*
 * Answers a credentials lookup with the remembered login, password and token for an extension's
 * provider. Any of these stays null when nothing is held. Status is set only when no provider is
 * mapped to the extension.
 */
package com.adobe.csi.auth;

import com.adobe.csi.ncomm.AbstractCsiResponse;

public class RetrieveCredentialsResponse extends AbstractCsiResponse {

	private AuthenticationToken authToken;
	private String userId;
	private String password;
	private StatusCode status;
	private String message;
	/**
	 * True when the credentials came from the keychain, false when they came from the service's
	 * in-memory map.
	 */
	private boolean store;

	public AuthenticationToken getAuthenticationToken() {
		return authToken;
	}

	public String getMessage() {
		return message;
	}

	public String getPassword() {
		return password;
	}

	public StatusCode getStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isStore() {
		return store;
	}

	public void setAuthenticationToken(final AuthenticationToken token) {
		authToken = token;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setStatus(final StatusCode status) {
		this.status = status;
	}

	public void setStore(boolean store) {
		this.store = store;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

}
