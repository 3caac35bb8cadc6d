/*
 * Checks that ExtensionsUpdateHandler installs a package from an update list only when the
 * package's own manifest matches the listed id and version and its entries stay inside the package
 * folder. The packages are zip files in a temporary folder, named by file URLs. Installation goes
 * under extensions in the working folder, which the test sets through user.dir and restores
 * afterwards.
 */
package com.adobe.csi.internal.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtensionsUpdateHandlerTest {

	@TempDir
	File dir;

	/** Writes a zip of the given entry names and contents and returns its URL. */
	String zip(String name, String... entries) throws Exception {
		File file = new File(dir, name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return file.toURI().toString();
	}

	/**
	 * Manifest stored inside a package, naming the bundle id and version it really holds.
	 */
	static String manifest(String id, String version) {
		return "<ExtensionManifest ExtensionBundleId=\"" + id + "\" ExtensionBundleVersion=\"" + version + "\"/>";
	}

	/**
	 * Update list entry naming the expected id and version and the package URL.
	 */
	static String entry(String id, String version, String url) {
		return "<ExtensionManifest ExtensionBundleId=\"" + id + "\" ExtensionBundleVersion=\"" + version
				+ "\" URL=\"" + url + "\"/>";
	}

	@Test
	void packagesNotMatchingTheirEntryOrLeavingTheirFolderAreRefused() throws Exception {
		// Four packages: one valid, one holding another id, one holding another version, and one
		// with an entry whose name climbs three folders up.
		String sms = "<SMSManifest><Available>"
				+ entry("good", "1.0.0", zip("good.zxp", "CSXS/manifest.xml", manifest("good", "1.0.0")))
				+ entry("otherId", "1.0.0", zip("id.zxp", "CSXS/manifest.xml", manifest("wrong", "1.0.0")))
				+ entry("otherVersion", "1.0.0", zip("version.zxp", "CSXS/manifest.xml", manifest("otherVersion", "1.0.1")))
				+ entry("escape", "1.0.0", zip("escape.zxp", "CSXS/manifest.xml", manifest("escape", "1.0.0"),
						"../../../escaped.txt", "x"))
				+ "</Available></SMSManifest>";
		String userDir = System.getProperty("user.dir");
		File work = new File(dir, "work");
		System.setProperty("user.dir", work.getPath());
		try {
			ExtensionsUpdateHandler.ExtensionsUpdateResult result = new ExtensionsUpdateHandler().checkForUpdates(sms);
			// With refused packages in the list the result asks for a retry, while the one good
			// package counts as updated.
			assertEquals(ExtensionsUpdateHandler.ExtensionsUpdateResult.Status.NEED_RETRY, result.getStatus());
			assertEquals(1, result.getUpdatedExtensionManifests().size());
		} finally {
			System.setProperty("user.dir", userDir);
		}
		assertTrue(new File(work, "extensions/good/1.0.0/CSXS/manifest.xml").isFile());
		// Only the good package gets a folder under extensions.
		assertEquals(1, new File(work, "extensions").list().length);
		// The climbing entry must not land in the temporary root, the working folder or its cache
		// folder.
		assertFalse(new File(dir, "escaped.txt").exists() || new File(work, "escaped.txt").exists()
				|| new File(work, "cache/escaped.txt").exists());
	}
}
