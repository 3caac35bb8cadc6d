/*
 * Runs the assembled runtime as a separate java -jar process in a temporary working folder. It
 * tests the runtime through two channels: lines written to the launcher's standard input, each
 * answered by one line on its standard output, and calls over the native-comm pipe made with
 * Client. Tests run in @Order order and share static state: the process and its streams, the
 * working folder, the HTTP port and the update-site folder. Later tests rely on what earlier ones
 * leave behind, such as stored credentials. The tests at order 100 and 101 stop the process and
 * start a new one in the same folder.
 */
package com.adobe.csi.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.client.Client;
import com.adobe.versioncue.nativecomm.msg.NCMap;
import stubs.servers.Servers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the assembled runtime as a user would, in a fresh working folder, and drives it through
 * the native launcher's standard input.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RuntimeEndToEndTest {

	/**
	 * Without the runtime.dir property, a path relative to the current folder is used.
	 */
	static final File RUNTIME = new File(System.getProperty("runtime.dir", "target/runtime"));

	static Path workDir;
	static int httpPort;
	static Path site;
	/**
	 * Replaced by startRuntime, so after a restart launcher() talks to the new process.
	 */
	static Process process;
	static PrintWriter launcherIn;
	static BufferedReader launcherOut;

	@BeforeAll
	static void start() throws Exception {
		// The runtime's working directory, where its logs, preferences, credentials and extensions
		// are written.
		workDir = Files.createTempDirectory("csi-work");
		// A pipe of this test's own, which the client finds through the same property.
		System.setProperty("ncomm.pipeNamePrefix", "csi-test-" + ProcessHandle.current().pid() + "-");
		// The stand-in sign-in server, where the Renga provider's configuration points, and update site.
		site = Files.createTempDirectory("csi-site");
		// Port 0 lets the system choose a free port; it is closed again so the runtime can bind it
		// for its HTTP service.
		try (ServerSocket socket = new ServerSocket(0)) {
			httpPort = socket.getLocalPort();
		}
		// The sign-in and file servers start with one account and serve the site folder, before
		// the runtime is started.
		Servers.main(new String[] { "--accounts", "alice:secret", "--files", site.toString() });
		startRuntime();
	}

	/** Starts the runtime in the working folder. */
	static void startRuntime() throws Exception {
		// The pipe prefix is passed on so both processes derive the same pipe name. Standard error
		// goes to stderr.txt, where the first test looks for inactive bundles.
		process = new ProcessBuilder(java(), "-Djava.library.path=" + new File(RUNTIME, "lib").getAbsolutePath(),
				"-Dncomm.pipeNamePrefix=" + System.getProperty("ncomm.pipeNamePrefix"),
				"-Dorg.osgi.service.http.port=" + httpPort,
				"-jar", new File(RUNTIME, "launcher.jar").getAbsolutePath())
				.directory(workDir.toFile())
				.redirectError(workDir.resolve("stderr.txt").toFile())
				.start();
		// Autoflush sends each println at once; otherwise commands would sit in the buffer while
		// launcher() waits for an answer.
		launcherIn = new PrintWriter(process.getOutputStream(), true);
		launcherOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
		awaitPipe();
	}

	/** Waits for the pipe, which opens once the framework has started. */
	static void awaitPipe() throws InterruptedException {
		// The pipe file is /tmp plus the prefix plus the user name: prefix csi-test-42- and user u
		// give /tmp/csi-test-42-u.
		Path pipe = Path.of("/tmp", System.getProperty("ncomm.pipeNamePrefix") + System.getProperty("user.name"));
		// Up to 300 checks 100 ms apart, about 30 seconds; if the pipe never appears it returns
		// quietly and the first call fails instead.
		for (int i = 0; i < 300 && !Files.exists(pipe); i++) {
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// Only a process still running is destroyed; after the shutdown test it has already
		// exited.
		if (process.isAlive()) {
			process.destroy();
			process.waitFor(30, TimeUnit.SECONDS);
		}
	}

	static String java() {
		return new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
	}

	/** Sends one line to the launcher and returns the line it answers. */
	static String launcher(String command) throws Exception {
		launcherIn.println(command);
		// Expects exactly one answer line per command; a command that prints nothing would leave
		// readLine blocked.
		return launcherOut.readLine();
	}

	/** A parameter map of keys and values (Strings or Integers). */
	static NCMap map(Object... keysAndValues) {
		NCMap map = new NCMap();
		// Reads the arguments two at a time: an Integer value goes through the Integer put,
		// anything else is cast to String. An odd count fails on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] instanceof Integer) {
				map.put((String) keysAndValues[i], (Integer) keysAndValues[i + 1]);
			} else {
				map.put((String) keysAndValues[i], (String) keysAndValues[i + 1]);
			}
		}
		return map;
	}

	@Test
	@Order(1)
	void bundlesStartAndLogToTheWorkingFolder() throws Exception {
		// The launcher reads commands only once the framework has started.
		assertEquals("true", launcher("canShutdown"));
		String stderr = Files.readString(workDir.resolve("stderr.txt"));
		// Main prints "Bundle not active" for each bundle not active after the framework starts.
		assertFalse(stderr.contains("Bundle not active"), stderr);
		String log = Files.readString(workDir.resolve("logs/csi.log"));
		assertTrue(log.contains("Using schemafile: bundleentry:"), log);
		assertTrue(log.contains("Activating IManifestPersistenceService"), log);
		assertFalse(log.contains(" ERROR "), log);
	}

	@Test
	@Order(2)
	void connectAnswersTheManifestForVersion5AndUnknownCallsFail() throws Exception {
		try (Client client = new Client()) {
			// Version 5 gets the manifest as UTF-8 bytes, while version 4 gets a map without that
			// key.
			byte[] manifest = (byte[]) client.call("connect", map("version", 5)).get("manifest");
			assertTrue(new String(manifest, StandardCharsets.UTF_8).contains("<Manifest Version=\"1.4\">"));
			assertFalse(client.call("connect", map("version", 4)).containsKey("manifest"));
			NativeCommException failure = assertThrows(NativeCommException.class, () -> client.call("unknown", map()));
			// A function with no handler fails with a message starting ncomm.noHandler.
			assertTrue(failure.getMessage().startsWith("ncomm.noHandler"), failure.getMessage());
		}
	}

	@Test
	@Order(3)
	void canShutdownOnlyWithoutConnectedClients() throws Exception {
		try (Client client = new Client()) {
			client.call("connect", map("version", 5));
			// While a client is connected, canShutdown answers false.
			assertEquals("false", launcher("canShutdown"));
		}
		String answer = launcher("canShutdown");
		// The closed connection may be noticed later, so the answer is polled up to 50 times at
		// 100 ms before the final check.
		for (int i = 0; i < 50 && !"true".equals(answer); i++) {
			Thread.sleep(100);
			answer = launcher("canShutdown");
		}
		assertEquals("true", answer);
	}

	/** Sends an invoke request for the function and returns its response XML. */
	static String invoke(String function, String extensionId, String request) throws Exception {
		try (Client client = new Client()) {
			// Each call opens its own client and closes it once the response string is read.
			return client.call("invoke", map("csi.function", function, "csi.serviceId", extensionId, "csi.request", request))
					.getString("response");
		}
	}

	@Test
	@Order(4)
	void preferencesAreStoredRetrievedAndDeleted() throws Exception {
		String stored = invoke("storePreferences", "com.example.ext", "<storePreferencesRequest key=\"color\" type=\"String\" value=\"blue\"/>");
		assertTrue(stored.contains("status=\"ok\""), stored);
		invoke("storePreferences", "com.example.ext", "<storePreferencesRequest key=\"size\" type=\"String\" value=\"12\"/>");
		String color = invoke("retrievePreferences", "com.example.ext", "<retrievePreferencesRequest key=\"color\"/>");
		assertTrue(color.contains("status=\"ok\"") && color.contains("value=\"blue\"") && color.contains("type=\"String\""), color);
		String size = invoke("retrievePreferences", "com.example.ext", "<retrievePreferencesRequest key=\"size\"/>");
		assertTrue(size.contains("value=\"12\""), size);
		String pref = Files.readString(workDir.resolve("preference/csi.pref"));
		// Stored values appear in preference/csi.pref as extensionId.key=value lines.
		assertTrue(pref.contains("com.example.ext.color=blue") && pref.contains("com.example.ext.size=12"), pref);

		String deleted = invoke("deletePreferences", "com.example.ext", "<deletePreferencesRequest key=\"color\"/>");
		assertTrue(deleted.contains("status=\"ok\""), deleted);
		color = invoke("retrievePreferences", "com.example.ext", "<retrievePreferencesRequest key=\"color\"/>");
		// Retrieving the deleted key reports an error status.
		assertTrue(color.contains("status=\"error\""), color);

		String blank = invoke("storePreferences", "com.example.ext", "<storePreferencesRequest key=\" \" type=\"String\" value=\"x\"/>");
		// A key of one space is refused with an error status and a fixed message.
		assertTrue(blank.contains("status=\"error\"") && blank.contains("<message>The preference could not be stored.</message>"), blank);
		String incomplete = invoke("storePreferences", "com.example.ext", "<storePreferencesRequest key=\"color\"/>");
		// A request without type and value comes back with meta_rc 1.
		assertTrue(incomplete.contains("meta_rc=\"1\""), incomplete);
	}

	static String authenticate(String shareSession, String credentials) throws Exception {
		// credentials is inserted as raw XML; an empty string sends only the shareSession element.
		return invoke("authentication", "com.example.ext", "<authenticationRequest><shareSession>" + shareSession
				+ "</shareSession>" + credentials + "</authenticationRequest>");
	}

	@Test
	@Order(5)
	void signInKeepsTheSessionAndTheStoredCredentials() throws Exception {
		String wrong = authenticate("false", "<credentials><uid>alice</uid><password>wrong</password><store>true</store></credentials>");
		assertTrue(wrong.contains("status=\"error\"") && wrong.contains("<message>Unauthorized</message>"), wrong);
		String right = authenticate("false", "<credentials><uid>alice</uid><password>secret</password><store>true</store></credentials>");
		// The right password gets an ok status with a cookie element.
		assertTrue(right.contains("status=\"ok\"") && right.contains("<cookie ") && right.contains("type=\"SSO_ADOBE\""), right);
		String keyChain = Files.readString(workDir.resolve("auth/.keyChain"));
		// With store true, the key chain file holds exactly two lines containing '='.
		assertEquals(2, keyChain.lines().filter(line -> line.contains("=")).count(), keyChain);

		assertTrue(authenticate("true", "").contains("status=\"ok\""));
		String credentials = invoke("retrieveCredentials", "com.example.ext", "<retrieveCredentialsRequest/>");
		assertTrue(credentials.contains("<uid>alice</uid>") && credentials.contains("<store>true</store>"), credentials);
		// The response ends with the closing tag followed by one newline.
		assertTrue(credentials.endsWith("</retrieveCredentialsResponse>\n"), credentials);
		// Credentials of this session only are gone once deleted without store.
		authenticate("false", "<credentials><uid>alice</uid><password>secret</password><store>false</store></credentials>");
		invoke("deleteCredentials", "com.example.ext", "<deleteCredentialsRequest><store>false</store></deleteCredentialsRequest>");
		assertFalse(invoke("retrieveCredentials", "com.example.ext", "<retrieveCredentialsRequest/>").contains("<uid>"));
		// Storing again leaves credentials on disk, even after logout, for the restart test at
		// order 101.
		authenticate("false", "<credentials><uid>alice</uid><password>secret</password><store>true</store></credentials>");
		String logout = invoke("logout", "com.example.ext", "<logoutRequest/>");
		assertTrue(logout.contains("status=\"ok\""), logout);
		String incomplete = invoke("authentication", "com.example.ext", "<authenticationRequest/>");
		// An authentication request without shareSession or credentials comes back with meta_rc 1.
		assertTrue(incomplete.contains("meta_rc=\"1\""), incomplete);
	}

	/** Publishes a zip of the given entry names and contents on the update site. */
	static void publish(String name, String... entries) throws Exception {
		// entries alternates names and contents, and each content is written as UTF-8 bytes.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(site.resolve(name)))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** Publishes the extension package of the version and an update manifest offering it. */
	static void publishExtension(String version) throws Exception {
		// The package holds only CSXS/manifest.xml naming bundle and version. sms.xml is
		// overwritten each time, so it offers only the latest version plus the stage manager
		// package.
		publish("ext-" + version + ".zxp", "CSXS/manifest.xml",
				"<ExtensionManifest ExtensionBundleId=\"com.example.ext\" ExtensionBundleVersion=\"" + version + "\"/>");
		Files.writeString(site.resolve("sms.xml"), "<SMSManifest><Available><ExtensionManifest ExtensionBundleId=\"com.example.ext\""
				+ " ExtensionBundleVersion=\"" + version + "\" URL=\"http://localhost:8765/ext-" + version + ".zxp\"/>"
				+ "<StageManager StageManagerVersion=\"1.0.0\" URL=\"http://localhost:8765/sm.zip\"/></Available></SMSManifest>");
	}

	static String updateExtensions(String eTag) throws Exception {
		// With a null eTag the request carries no ETag element.
		return invoke("updateExtensions", "com.example.ext", "<updateExtensionsRequest><url>http://localhost:8765/sms.xml</url>"
				+ (eTag != null ? "<ETag>" + eTag + "</ETag>" : "") + "</updateExtensionsRequest>");
	}

	@Test
	@Order(6)
	void updatesInstallNewerExtensionsAndCleanUpKeepsTheNewest() throws Exception {
		publish("sm.zip", "StageManagerManifest.xml", "<StageManagerManifest><StageManager StageManagerVersion=\"1.0.0\">"
				+ "<Release>./release/sm</Release><Debug>./debug/sm</Debug></StageManager></StageManagerManifest>",
				"release/sm", "r", "debug/sm", "d");
		publishExtension("1.0.0");
		String updated = updateExtensions(null);
		assertTrue(updated.contains("status=\"ok\""), updated);
		// Takes the text between <etag> and </etag>, with (?s) letting .* cross newlines: for
		// ...<etag>"x1"</etag>... the result is "x1".
		String eTag = updated.replaceAll("(?s).*<etag>(.*)</etag>.*", "$1");
		assertTrue(Files.isRegularFile(workDir.resolve("extensions/com.example.ext/1.0.0/CSXS/manifest.xml")));
		assertTrue(Files.isRegularFile(workDir.resolve("StageManager/1.0.0/release/sm")));

		// The same ETag is echoed back, and no second version folder appears.
		String unchanged = updateExtensions(eTag);
		assertTrue(unchanged.contains("status=\"ok\"") && unchanged.contains("<etag>" + eTag + "</etag>"), unchanged);
		assertEquals(1, workDir.resolve("extensions/com.example.ext").toFile().list().length);
		String incomplete = invoke("updateExtensions", "com.example.ext", "<updateExtensionsRequest/>");
		assertTrue(incomplete.contains("meta_rc=\"1\""), incomplete);

		publishExtension("2.0.0");
		// The launcher takes the previous ETag and the manifest URL and prints the new ETag. A
		// changed value shows the new manifest was read, and the 2.0.0 folder shows it was
		// installed.
		String newETag = launcher("checkForUpdates " + eTag + " http://localhost:8765/sms.xml");
		assertTrue(newETag.startsWith("\"") && !newETag.equals(eTag), newETag);
		assertTrue(Files.isRegularFile(workDir.resolve("extensions/com.example.ext/2.0.0/CSXS/manifest.xml")));
		String cleaned = invoke("cleanUpExtensions", "com.example.ext", "<cleanUpExtensionsRequest/>");
		assertTrue(cleaned.contains("status=\"ok\""), cleaned);
		// Clean-up leaves only the newest version folder.
		assertEquals(List.of("2.0.0"), List.of(workDir.resolve("extensions/com.example.ext").toFile().list()));
	}

	@Test
	@Order(7)
	void discoveryPageServesTheManifestOfConnect() throws Exception {
		// The discovery page on the runtime's HTTP port must be text/xml and hold exactly the
		// manifest that connect returns.
		HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create("http://localhost:" + httpPort + "/discovery")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode());
		assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
		try (Client client = new Client()) {
			byte[] manifest = (byte[]) client.call("connect", map("version", 5)).get("manifest");
			assertEquals(new String(manifest, StandardCharsets.UTF_8), page.body());
		}
	}

	@Test
	@Order(100)
	void shutdownStopsTheFramework() throws Exception {
		// Written directly, because shutdown prints no answer and launcher() would block on
		// readLine.
		launcherIn.println("shutdown");
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// Main exits with status 0 once the framework stops.
		assertEquals(0, process.exitValue());
	}

	@Test
	@Order(101)
	void storedCredentialsSurviveARestartUntilDeleted() throws Exception {
		// Restarts in the same working folder, where the credentials stored at order 5 are still
		// on disk.
		startRuntime();
		assertEquals("true", launcher("canShutdown"));
		// Sign-in without credentials succeeds only by using the stored ones.
		assertTrue(authenticate("false", "").contains("status=\"ok\""));
		String deleted = invoke("deleteCredentials", "com.example.ext", "<deleteCredentialsRequest><store>true</store></deleteCredentialsRequest>");
		assertTrue(deleted.contains("status=\"ok\""), deleted);
		assertFalse(invoke("retrieveCredentials", "com.example.ext", "<retrieveCredentialsRequest/>").contains("<uid>"));
		// Once deleted with store true, the same sign-in fails.
		assertTrue(authenticate("false", "").contains("status=\"error\""));
	}
}
