package com.adobe.csi.internal.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adobe.csi.discovery.ResourceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.component.ComponentContext;

class ResourceCacheManagerTest {

	@TempDir
	File dir;

	ResourceCacheManager activate() throws Exception {
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put("com.adobe.csi.discovery.resource.cache.dir", new File(dir, "cache").getPath());
		ResourceCacheManager manager = new ResourceCacheManager();
		manager.activate((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> properties));
		return manager;
	}

	String read(ResourceCacheManager manager, String resource) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		manager.readResource(resource, out);
		return out.toString("UTF-8");
	}

	@Test
	void aResourceIsDownloadedOnceThenServedFromTheCache() throws Exception {
		File source = new File(dir, "site/page.xml");
		source.getParentFile().mkdirs();
		Files.writeString(source.toPath(), "first");
		ResourceCacheManager manager = activate();
		assertEquals("first", read(manager, source.toURI().toString()));
		Files.writeString(source.toPath(), "second");
		assertEquals("first", read(manager, source.toURI().toString()));
		assertEquals("first", Files.readString(new File(dir, "cache/" + source.getPath()).toPath()));
	}

	@Test
	void pathsWithoutAFolderNamingAFolderOrLeavingTheCacheAreRefused() throws Exception {
		ResourceCacheManager manager = activate();
		for (String resource : new String[] { "file:/page.xml", "file:/site/", "file:/site/%2e%2e/%2e%2e/page.xml",
				"not a url" }) {
			assertThrows(ResourceException.class, () -> read(manager, resource), resource);
		}
	}
}
