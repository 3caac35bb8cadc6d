/*
 * Credential storage, login and logout for extensions, each taking a request object and returning
 * a response with a status.
 */
package com.adobe.csi.auth;

public interface IAuthenticationService {
	StoreCredentialsResponse storeCredentials( StoreCredentialsRequest request );
	
	RetrieveCredentialsResponse retrieveCredentials( RetrieveCredentialsRequest request );
	
	DeleteCredentialsResponse deleteCredentials( DeleteCredentialsRequest request );
	
	AuthenticationResponse authenticate( AuthenticationRequest authRequest );
	
	LogoutResponse logout( LogoutRequest logoutRequest );
}
