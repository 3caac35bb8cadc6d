package com.adobe.csi.auth;

import com.adobe.csi.ncomm.AbstractCsiRequest;

/**
 * Asks to sign in, with credentials or by sharing the session of an earlier
 * sign-in of the same provider.
 */
public class AuthenticationRequest extends AbstractCsiRequest {

	/**
	 * Both credential fields start null, so hasCredentials is false until both setters have run.
	 */
	private String userId;
	private String password;
	private boolean sharedSession;
	private boolean storeCredentials;

	/**
	 * @return whether both user id and password are given
	 */
	public boolean hasCredentials() {
		// An empty string counts as given; only null is treated as missing.
		return userId != null && password != null;
	}

	public String getPassword() {
		return password;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isSharedSession() {
		return sharedSession;
	}

	public boolean isStoreCredentials() {
		return storeCredentials;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSharedSession(boolean sharedSession) {
		this.sharedSession = sharedSession;
	}

	public void setStoreCredentials(boolean storeCredentials) {
		this.storeCredentials = storeCredentials;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
