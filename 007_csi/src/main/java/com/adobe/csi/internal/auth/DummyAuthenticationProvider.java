package com.adobe.csi.internal.auth;

import com.adobe.csi.auth.AuthenticationException;
import com.adobe.csi.auth.AuthenticationToken;
import com.adobe.csi.auth.IAuthenticationProvider;

public class DummyAuthenticationProvider implements IAuthenticationProvider {
	@Override
	public AuthenticationToken authenticate(String username, String password)
			throws AuthenticationException {
		if (username.equals("cookie") && password.equals("test")) {
			AuthenticationToken token = AuthenticationToken.createCookie();
			return token;
		} else {
			throw new AuthenticationException("Authentication failed.");
		}
	}

	@Override
	public void logout(AuthenticationToken authenticationToken)
			throws AuthenticationException {
	}
}
