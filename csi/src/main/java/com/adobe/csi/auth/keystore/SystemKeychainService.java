package com.adobe.csi.auth.keystore;

import com.adobe.csi.auth.IKeychainService;

/**
 * Provides access to the the operating system's credential service via JNI.
 */
public final class SystemKeychainService implements IKeychainService
{
	/**
	 * Every identifier is stored under this prefix, so entries written without it are not found by
	 * lookup or remove.
	 */
	private static final String PREFIX = "AdobeCSI-";
	
	/**
	 * Loads the JNI library
	 * 
	 */
	public SystemKeychainService()
	{
		// Each construction loads the native library, and it fails if the library is not on the
		// library path.
		System.loadLibrary("KeychainSupport");
	}

	
	@Override
	public void storeCredentials(String identifier, String username, String password)
	{
		// Decorate the identifier with a prefix
		final String id = decorateIdentifier(identifier);
		
		store(id, username, password);
	}

	@Override
	public String[] lookupCredentials(String identifier)
	{
		// Decorate the identifier with a prefix
		final String id = decorateIdentifier(identifier);
		
		// The native lookup fills index 0 with the username and index 1 with the password.
		final String[] result = new String[2];
		int err = lookup(id, result);
		
		// Any nonzero native result is reported as null rather than as a partly filled array.
		return 0 == err ? result : null;
	}

	@Override
	public boolean removeCredentials(String identifier)
	{
		// Decorate the identifier with a prefix
		final String id = decorateIdentifier(identifier);
		
		// Only a native result of 0 counts as removed.
		return 0 == remove(id) ? true : false;
	}
	
	/**
	 * For example "site" becomes "AdobeCSI-site"; a null identifier becomes "AdobeCSI-null".
	 */
	private String decorateIdentifier(String identifier)
	{
		final StringBuilder b = new StringBuilder(PREFIX);
		b.append(identifier);
		
		return b.toString();
	}

	/**
	 * Stores the given username and password for the specified identifier.
	 * 
	 * @param identifier
	 * @param username
	 * @param password
	 *            the password to be stored
	 * @return 0 to denote success.
	 */
	private native int store(String identifier, String username, String password);

	/**
	 * Fills the given array so that [0] is the username and [1] is the
	 * password. The array is primarily a mechanism for passing the return
	 * values back.
	 * 
	 * @param identifier
	 * @param result
	 * @return 0 to denote success.
	 */
	private native int lookup(String identifier, String[] result);

	/**
	 * Removes the password identified by the identifier from the credential
	 * cache.
	 * 
	 * @param identifier
	 * @return 0 to denote success.
	 */
	private native int remove(String identifier);
	
}
