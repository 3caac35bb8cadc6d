/*
 * Persistent store of one login and password pair per id.
 */
package com.adobe.csi.auth;

public interface IKeychainService {
	void storeCredentials( final String id, final String login, final String password );
	
	/**
	 * Returns the pair as login then password, or null when none is stored.
	 */
	String[] lookupCredentials( final String id );
	
	boolean removeCredentials( final String id );
	
}
