/*
 * Checked exception that carries only a message, declared by providers for a failed login or
 * logout.
 */
package com.adobe.csi.auth;

public class AuthenticationException extends Exception {
	private static final long serialVersionUID = -2045625278595772292L;

	public AuthenticationException( String errorMessage )
	{
		super( errorMessage );
	}
}
