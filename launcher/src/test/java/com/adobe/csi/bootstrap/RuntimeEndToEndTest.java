package com.adobe.csi.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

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

	static final File RUNTIME = new File(System.getProperty("runtime.dir", "target/runtime"));

	static Path workDir;
	static Process process;
	static PrintWriter launcherIn;
	static BufferedReader launcherOut;

	@BeforeAll
	static void start() throws Exception {
		workDir = Files.createTempDirectory("csi-work");
		process = new ProcessBuilder(java(), "-Djava.library.path=" + new File(RUNTIME, "lib").getAbsolutePath(),
				"-jar", new File(RUNTIME, "launcher.jar").getAbsolutePath())
				.directory(workDir.toFile())
				.redirectError(workDir.resolve("stderr.txt").toFile())
				.start();
		launcherIn = new PrintWriter(process.getOutputStream(), true);
		launcherOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
	}

	@AfterAll
	static void stop() throws Exception {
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
		return launcherOut.readLine();
	}

	@Test
	@Order(1)
	void bundlesStartAndLogToTheWorkingFolder() throws Exception {
		// The launcher reads commands only once the framework has started.
		assertEquals("true", launcher("canShutdown"));
		String stderr = Files.readString(workDir.resolve("stderr.txt"));
		assertFalse(stderr.contains("Bundle not active"), stderr);
		String log = Files.readString(workDir.resolve("logs/csi.log"));
		assertTrue(log.contains("Using schemafile: bundleentry:"), log);
		assertTrue(log.contains("Activating IManifestPersistenceService"), log);
		assertFalse(log.contains(" ERROR "), log);
	}

	@Test
	@Order(100)
	void shutdownStopsTheFramework() throws Exception {
		launcherIn.println("shutdown");
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}
}
