/*
 * Checks ServiceRegistry on four points: the default manifest written as version 1.4 XML, adding
 * and removing an extension manifest while holding the lock, the lock's ownership rules with
 * rollback, and refusal of malformed or foreign XML. Before each test the registry is activated
 * with schema paths from the source tree. It also gets a bundle context proxy whose every call
 * returns null. The XML checks use substring and pattern counts rather than parsing.
 */
package com.adobe.csi.internal.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.csi.core.ServiceRegistryException;
import com.adobe.csi.core.ServiceRegistryException.ErrorCode;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

class ServiceRegistryTest {

	/**
	 * Extension manifest with one extension carrying a String preference, a host entry and a
	 * dispatch entry whose SWF path is relative to the extension folder.
	 */
	static final String EXTENSION_MANIFEST = "<ExtensionManifest Version=\"2.0\">"
			+ "<Extensions><Extension Id=\"com.example.ext\"><Name>Example</Name><Type>Trusted</Type>"
			+ "<Preferences><Preference Key=\"color\" Type=\"String\">blue</Preference></Preferences></Extension></Extensions>"
			+ "<ExtensionList><Host Id=\"PHSP\"><Extension Id=\"com.example.ext\"><Priority>1</Priority></Extension></Host></ExtensionList>"
			+ "<DispatchList><ExtensionDispatchInfo Locale=\"All\" HostId=\"PHSP\" ExtensionId=\"com.example.ext\">"
			+ "<SWFPath>./ui/main.swf</SWFPath><UI><Type>Panel</Type><Visible>true</Visible></UI>"
			+ "</ExtensionDispatchInfo></DispatchList></ExtensionManifest>";

	ServiceRegistry registry = new ServiceRegistry();
	/**
	 * The lock owner; any other object counts as a different owner.
	 */
	Object owner = new Object();

	@BeforeEach
	void activate() {
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put("com.adobe.csi.core.manifest.schema.location", "src/main/resources/schema/Manifest_v_1_4.xsd");
		properties.put("com.adobe.csi.core.manifest.extension.schema.location",
				"src/main/resources/schema/ExtensionManifest.xsd");
		BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> null);
		registry.activate((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentContext.class },
				(proxy, method, args) -> method.getName().equals("getProperties") ? properties : bundleContext));
	}

	/**
	 * Counts the non-overlapping matches of the pattern in the XML.
	 */
	static int count(String xml, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(xml);
		int count = 0;
		while (matcher.find()) {
			count++;
		}
		return count;
	}

	@Test
	void defaultManifestIsWrittenAsXmlWithItsApplications() throws Exception {
		String xml = registry.getManifestXML();
		assertTrue(xml.contains("<Manifest Version=\"1.4\">"), xml);
		// The default manifest lists twelve applications.
		assertEquals(12, count(xml, "<Application Id="));
		assertTrue(xml.contains("<Application Id=\"PHXS-1-0\">"), xml);
	}

	@Test
	void extensionManifestAddedUnderTheLockAndRemovedAgain() throws Exception {
		registry.acquireLock(owner);
		registry.addExtensionManifest(new StringReader(EXTENSION_MANIFEST), "com.example.ext", owner);
		registry.releaseLock(owner);
		String xml = registry.getManifestXML();
		assertTrue(xml.contains("<Extension Id=\"com.example.ext\">"), xml);
		assertTrue(xml.contains("<Host Id=\"PHSP\">"), xml);
		// The leading "." of the SWF path is replaced by the extension id when the manifest is
		// added.
		assertTrue(xml.contains("<SWFPath>com.example.ext/ui/main.swf</SWFPath>"), xml);
		assertTrue(xml.contains("<Preference Key=\"color\" Type=\"String\">blue</Preference>"), xml);
		// Releasing the lock leaves the registry unlocked.
		assertFalse(registry.isLocked());

		registry.acquireLock(owner);
		registry.removeExtensionManifest(new StringReader(EXTENSION_MANIFEST), "com.example.ext", owner);
		registry.releaseLock(owner);
		xml = registry.getManifestXML();
		assertFalse(xml.contains("com.example.ext"), xml);
		// Removal also drops the host entry, while the twelve default applications remain.
		assertFalse(xml.contains("<Host "), xml);
		assertEquals(12, count(xml, "<Application Id="));
	}

	@Test
	void lockRules() throws Exception {
		// Adding without holding the lock fails with LOCK_NOT_ACQUIRED.
		assertEquals(ErrorCode.LOCK_NOT_ACQUIRED, assertThrows(ServiceRegistryException.class,
				() -> registry.addExtensionManifest(new StringReader(EXTENSION_MANIFEST), "x", owner)).getErrorCode());
		registry.acquireLock(owner);
		// Another owner can neither take the held lock nor release it.
		assertEquals(ErrorCode.LOCK_ALREADY_ACQUIRED,
				assertThrows(ServiceRegistryException.class, () -> registry.acquireLock(new Object())).getErrorCode());
		assertEquals(ErrorCode.LOCK_NOT_ACQUIRED,
				assertThrows(ServiceRegistryException.class, () -> registry.releaseLock(new Object())).getErrorCode());

		String before = registry.getManifestXML();
		registry.addExtensionManifest(new StringReader(EXTENSION_MANIFEST), "com.example.ext", owner);
		// Rollback undoes the uncommitted addition and frees the lock, so the XML matches its
		// state before the add and no extensions remain.
		registry.rollback(owner);
		assertFalse(registry.isLocked());
		assertEquals(before, registry.getManifestXML());
		assertEquals(0, registry.getManifest().getExtensions().getExtensions().length);
	}

	@Test
	void corruptExtensionManifestIsRefused() throws Exception {
		registry.acquireLock(owner);
		// Truncated XML and a document with another root element are both reported as
		// MANIFEST_CORRUPT.
		assertEquals(ErrorCode.MANIFEST_CORRUPT, assertThrows(ServiceRegistryException.class,
				() -> registry.addExtensionManifest(new StringReader("<ExtensionManifest><Extensions>"), "x", owner))
				.getErrorCode());
		assertEquals(ErrorCode.MANIFEST_CORRUPT, assertThrows(ServiceRegistryException.class,
				() -> registry.addExtensionManifest(new StringReader("<Other/>"), "x", owner)).getErrorCode());
	}
}
