/*
 * Holds the result of an authentication call: a status code, the provider's token, and any error
 * text. It also holds the login and password that were used. The store flag reports whether those
 * credentials sit in the keychain or are held only in memory.
 */
package com.adobe.csi.auth;

import com.adobe.csi.ncomm.AbstractCsiResponse;

public class AuthenticationResponse extends AbstractCsiResponse {
	private StatusCode statusCode;
	private AuthenticationToken authToken;
	/**
	 * Filled from the provider exception's message when authentication fails.
	 */
	private String errorDetails;
	private String userId;
	private String password;
	/**
	 * AuthenticationService sets this true when it finds the credentials in the keychain or writes
	 * them there. It sets it false when it reads them from its in-memory map instead.
	 */
	private boolean store;
	
	public StatusCode getStatusCode()
	{
		return statusCode;
	}
	
	public void setStatusCode(StatusCode statusCode)
	{
		this.statusCode = statusCode;
	}
	
	public AuthenticationToken getAuthenticationToken()
	{
		return this.authToken;
	}
	
	public void setAuthenticationToken(AuthenticationToken authToken)
	{
		this.authToken = authToken;
	}
	
	public void setErrorDetails(String details)
	{
		errorDetails = details;
	}
	
	public String getErrorDetails()
	{
		return errorDetails;
	}

	public String getPassword() {
		return password;
	}

	public String getUserId() {
		return userId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isStore() {
		return store;
	}


	public void setStore(boolean store) {
		this.store = store;
	}
}
