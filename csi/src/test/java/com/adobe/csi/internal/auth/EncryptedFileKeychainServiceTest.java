/*
 * Checks that EncryptedFileKeychainService writes credentials to a .keyChain file without the user
 * name or password in readable form. It also checks that a newly activated instance reads back
 * what an earlier one stored. Activation takes both the keystore location and the secret-key
 * folder from a context proxy that returns the same properties for every call.
 */
package com.adobe.csi.internal.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.component.ComponentContext;

class EncryptedFileKeychainServiceTest {

	@TempDir
	File dir;

	EncryptedFileKeychainService activate() {
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put("com.adobe.csi.auth.keystorefile.location", dir.getPath());
		properties.put("com.adobe.csi.auth.secretkeys.dir", dir.getPath());
		EncryptedFileKeychainService service = new EncryptedFileKeychainService();
		service.activate((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> properties));
		return service;
	}

	@Test
	void credentialsAreStoredEncryptedReadBackAndRemoved() throws Exception {
		activate().storeCredentials("provider", "alice", "secret");
		String keyChain = Files.readString(new File(dir, ".keyChain").toPath());
		// Neither plain-text part of the credentials may appear in the stored file.
		assertFalse(keyChain.contains("alice") || keyChain.contains("secret"), keyChain);

		// A fresh instance shows that the credentials come back from disk, not from memory.
		EncryptedFileKeychainService service = activate();
		assertArrayEquals(new String[] { "alice", "secret" }, service.lookupCredentials("provider"));
		assertNull(service.lookupCredentials("other"));
		assertTrue(service.removeCredentials("provider"));
		// Removal is persisted, since yet another new instance finds nothing; a second removal
		// then returns false.
		assertNull(activate().lookupCredentials("provider"));
		assertFalse(service.removeCredentials("provider"));
	}
}
