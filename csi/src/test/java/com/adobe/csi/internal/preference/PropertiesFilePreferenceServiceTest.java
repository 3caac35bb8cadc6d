/*
 * Exercises PropertiesFilePreferenceService against a temporary folder. The activate helper hands
 * it a ComponentContext proxy that answers every call with one property table naming that folder.
 * The tests check that a default is returned until a stored value overrides it. They also check
 * that delete removes only the stored value and reports whether one existed. Finally, values are
 * kept per extension in a csi.pref file that a newly activated service reads back.
 */
package com.adobe.csi.internal.preference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.csi.preference.PreferenceType;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.component.ComponentContext;

class PropertiesFilePreferenceServiceTest {

	@TempDir
	File dir;

	PropertiesFilePreferenceService activate() throws Exception {
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put("com.adobe.csi.preference.propertiesfile.location", dir.getPath());
		PropertiesFilePreferenceService service = new PropertiesFilePreferenceService();
		// Every method of the proxy returns the same Hashtable, whatever the method or arguments.
		service.activate((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> properties));
		return service;
	}

	@Test
	void defaultsFallBackAndDeleteLeavesTheDefault() throws Exception {
		PropertiesFilePreferenceService service = activate();
		service.storeDefaultPreference("ext", "color", "blue", PreferenceType.String);
		assertEquals("blue", service.retrievePreference("ext", "color"));
		// The type comes back as the enum constant's name.
		assertEquals("String", service.retrievePreferenceType("ext", "color"));

		service.storePreference("ext", "color", "red", PreferenceType.String);
		assertEquals("red", service.retrievePreference("ext", "color"));
		assertTrue(service.deletePreference("ext", "color"));
		assertEquals("blue", service.retrievePreference("ext", "color"));
		// A second delete finds no stored value and returns false, while the default stays.
		assertFalse(service.deletePreference("ext", "color"));
	}

	@Test
	void preferencesAreKeptPerExtensionAndReadBackFromTheFile() throws Exception {
		// This service stores and is dropped; the second one, activated on the same folder, can
		// only find the value in the file.
		activate().storePreference("ext1", "color", "red", PreferenceType.String);
		PropertiesFilePreferenceService service = activate();
		assertEquals("red", service.retrievePreference("ext1", "color"));
		assertNull(service.retrievePreference("ext2", "color"));
		assertTrue(new File(dir, "csi.pref").isFile());
	}
}
