/*
 * Checks ResourceCacheManager, which copies a resource named by a URL into the cache folder set at
 * activation and streams it to the caller. One test fetches a file URL once and then serves it
 * from the cache. One refuses bad paths. One uses a local HTTP server to show that hosts and
 * queries are cached apart. It also shows that a transfer failing mid-download is not kept, and
 * that a failing output stream is reported.
 */
package com.adobe.csi.internal.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import com.adobe.csi.discovery.ResourceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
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

	/**
	 * Reads a resource through the manager into memory and decodes it as UTF-8.
	 */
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
		// The source has changed, but the cached copy is still served.
		assertEquals("first", read(manager, source.toURI().toString()));
		// The cached file sits at the cache folder plus the source's local path.
		assertEquals("first", Files.readString(new File(dir, "cache/" + source.getPath()).toPath()));
	}

	@Test
	void pathsWithoutAFolderNamingAFolderOrLeavingTheCacheAreRefused() throws Exception {
		ResourceCacheManager manager = activate();
		// The cases are a file directly under the root, a path ending in a folder, a path whose
		// percent-encoded dot segments climb above the cache, and a string that is not a URL.
		for (String resource : new String[] { "file:/page.xml", "file:/site/", "file:/site/%2e%2e/%2e%2e/page.xml",
				"not a url" }) {
			assertThrows(ResourceException.class, () -> read(manager, resource), resource);
		}
	}

	@Test
	void hostsAndQueriesAreCachedApartAndFailedTransfersAreNotKept() throws Exception {
		int[] calls = new int[1];
		// Port 0 lets the system choose a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/site/", exchange -> {
			// The body echoes the host name without its port plus the query, so each answer shows
			// which request reached the server.
			byte[] body = (exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "") + " "
					+ exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
			// The first answer of /site/cut.xml breaks off after a part of its body.
			boolean cut = exchange.getRequestURI().getPath().equals("/site/cut.xml") && calls[0]++ == 0;
			// A length of 0 selects chunked encoding, so no declared length tells the client that
			// the body is short.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(body, 0, cut ? 4 : body.length);
			exchange.getResponseBody().flush();
			if (cut) {
				throw new IOException("connection dropped");
			}
			exchange.close();
		});
		server.start();
		try {
			ResourceCacheManager manager = activate();
			String site = ":" + server.getAddress().getPort() + "/site/";
			assertEquals("localhost v=1", read(manager, "http://localhost" + site + "page.xml?v=1"));
			// The same path with another query is fetched again rather than served from the cache.
			assertEquals("localhost v=2", read(manager, "http://localhost" + site + "page.xml?v=2"));
			// The same path and query under another host name gets its own cache entry.
			assertEquals("127.0.0.1 v=1", read(manager, "http://127.0.0.1" + site + "page.xml?v=1"));

			assertThrows(IOException.class, () -> read(manager, "http://localhost" + site + "cut.xml?v=3"));
			// Retrying the cut transfer returns the full body, so the partial copy from the first
			// attempt was not kept.
			assertEquals("localhost v=3", read(manager, "http://localhost" + site + "cut.xml?v=3"));

			OutputStream failing = new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					throw new IOException("client gone");
				}
			};
			// A failure while writing to the caller's stream surfaces as IOException, even for a
			// resource that is already cached.
			assertThrows(IOException.class, () -> manager.readResource("http://localhost" + site + "page.xml?v=1", failing));
		} finally {
			server.stop(0);
		}
	}
}
