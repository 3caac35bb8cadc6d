package com.adobe.csi.internal.auth;

import com.adobe.csi.auth.IKeychainService;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores the Credential in a map in memory.
 * 
 * 
 */
public class TransientKeychainService implements IKeychainService {

    /* the map used to store the credentials {@link String}[] contains user as [0] and password as [1] */
	private Map<String, String[]> credentialsMap;

	/**
	 * This will create the map for all known credentials
	 */
	public TransientKeychainService() {
		// A plain HashMap with no locking; concurrent callers have to synchronise externally.
		credentialsMap = new HashMap<String, String[]>();
	}

	/**
	 * {@inheritDoc}
	 */
	public void storeCredentials(String identifier, String username, String password) {
		// A second store for the same identifier replaces the earlier pair; nothing survives a
		// restart.
		credentialsMap.put(identifier, new String[] { username, password });
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] lookupCredentials(String identifier) {
		return credentialsMap.get(identifier);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean removeCredentials(String serviceName) {
		// True only when an entry existed for the name.
		if (credentialsMap.remove(serviceName) != null) {
			return true;
		} else {
			return false;
		}
	}

}
