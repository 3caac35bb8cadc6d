/*
 * Test provider that accepts exactly one fixed login and password, returning a cookie token, and
 * whose logout does nothing.
 */
package com.adobe.csi.internal.auth;

import com.adobe.csi.auth.AuthenticationException;
import com.adobe.csi.auth.AuthenticationToken;
import com.adobe.csi.auth.IAuthenticationProvider;

public class DummyAuthenticationProvider implements IAuthenticationProvider {
	@Override
	public AuthenticationToken authenticate(String username, String password)
			throws AuthenticationException {
		// A null username throws NullPointerException instead of AuthenticationException, as does
		// a null password with the matching username.
		if (username.equals("cookie") && password.equals("test")) {
			return AuthenticationToken.createCookie();
		} else {
			throw new AuthenticationException("Authentication failed.");
		}
	}

	/**
	 * Accepts any token, including null, and never throws.
	 */
	@Override
	public void logout(AuthenticationToken authenticationToken)
			throws AuthenticationException {
	}
}
