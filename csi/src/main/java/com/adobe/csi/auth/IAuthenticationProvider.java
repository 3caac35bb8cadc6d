/*
 * Logs a user in with a name and password and returns a token. Logs out with that token, failing
 * with AuthenticationException or IOException.
 */
package com.adobe.csi.auth;

import java.io.IOException;

public interface IAuthenticationProvider {
	AuthenticationToken authenticate( final String username, final String password ) throws AuthenticationException, IOException;
	
	void logout( final AuthenticationToken authenticationToken ) throws AuthenticationException, IOException;
}
