/*
 * Launches the assembled runtime inside the test JVM through Main.launch so the service registry
 * can be reached. It then adds an extension manifest to the running registry and checks the
 * effects. The fallback ServiceManifest.xml and logs/updates.txt appear in the working folder, the
 * new extension's default preference is served over the pipe, and connect's manifest lists the
 * extension. The working folder, pipe prefix and HTTP port properties are set before the launch,
 * and user.dir is restored afterwards.
 */
package com.adobe.csi.bootstrap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.versioncue.nativecomm.client.Client;

import java.io.Reader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Starts the runtime in this JVM, the way {@link Main} does, to reach its service registry.
 */
class ManifestChangeTest {

	/**
	 * Declares one extension, shown on host PHSP, with a String preference whose default is green;
	 * the test expects that default back over the pipe.
	 */
	static final String EXTENSION_MANIFEST = "<ExtensionManifest Version=\"2.0\" ExtensionBundleId=\"com.example.listened\">"
			+ "<Extensions><Extension Id=\"com.example.listened\"><Name>Listened</Name>"
			+ "<Preferences><Preference Key=\"color\" Type=\"String\">green</Preference></Preferences></Extension></Extensions>"
			+ "<ExtensionList><Host Id=\"PHSP\"><Extension Id=\"com.example.listened\"><Priority>1</Priority></Extension></Host></ExtensionList>"
			+ "<DispatchList><ExtensionDispatchInfo Locale=\"All\" HostId=\"PHSP\" ExtensionId=\"com.example.listened\">"
			+ "<SWFPath>./main.swf</SWFPath><UI><Type>Panel</Type><Visible>true</Visible></UI>"
			+ "</ExtensionDispatchInfo></DispatchList></ExtensionManifest>";

	@Test
	void extensionManifestAddedToTheRunningRegistryReachesTheListeners() throws Exception {
		Path work = Files.createTempDirectory("csi-listeners");
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", work.toString());
		System.setProperty("ncomm.pipeNamePrefix", "csi-listeners-" + ProcessHandle.current().pid() + "-");
		// Port 0 lets the system pick a free port; the socket is closed again so the runtime can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("org.osgi.service.http.port", String.valueOf(socket.getLocalPort()));
		}
		Framework framework = Main.launch(RuntimeEndToEndTest.RUNTIME);
		try {
			BundleContext context = framework.getBundleContext();
			// The registry's classes are the bundle's, not this class path's, so it is found and driven by name.
			Object registry = context.getService(context.getAllServiceReferences("com.adobe.csi.core.IServiceRegistry", null)[0]);
			Object owner = new Object();
			// The manifest is added only between acquireLock and releaseLock, with the same owner
			// object passed to all three calls.
			registry.getClass().getMethod("acquireLock", Object.class).invoke(registry, owner);
			registry.getClass().getMethod("addExtensionManifest", Reader.class, String.class, Object.class)
					.invoke(registry, new StringReader(EXTENSION_MANIFEST), "com.example.listened", owner);
			registry.getClass().getMethod("releaseLock", Object.class).invoke(registry, owner);

			String fallback = Files.readString(work.resolve("ServiceManifest.xml"));
			assertTrue(fallback.contains("<Extension Id=\"com.example.listened\">"), fallback);
			// The ETAG line in logs/updates.txt shows that an update check ran after the change.
			assertTrue(Files.readString(work.resolve("logs/updates.txt")).contains("ETAG   :"));
			// Polls for the pipe file before the client connects.
			RuntimeEndToEndTest.awaitPipe();
			try (Client client = new Client()) {
				String preference = client.call("invoke", RuntimeEndToEndTest.map("csi.function", "retrievePreferences",
						"csi.serviceId", "com.example.listened", "csi.request", "<retrievePreferencesRequest key=\"color\"/>"))
						.getString("response");
				assertTrue(preference.contains("value=\"green\""), preference);
				byte[] manifest = (byte[]) client.call("connect", RuntimeEndToEndTest.map("version", 5)).get("manifest");
				assertTrue(new String(manifest, StandardCharsets.UTF_8).contains("<Extension Id=\"com.example.listened\">"));
			}
		} finally {
			// Waits at most a minute for the stop, then restores user.dir for later tests in this
			// JVM; the pipe prefix and port properties stay set.
			framework.stop();
			framework.waitForStop(60000);
			System.setProperty("user.dir", userDir);
		}
	}
}
