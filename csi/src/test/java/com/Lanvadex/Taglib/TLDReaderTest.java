/*
 * Checks that readTLD returns a tag library descriptor's XML with its line breaks removed. It
 * accepts either a single .tld file or a jar, whose .tld entries are joined in entry order while
 * other entries are skipped. It also covers the two kinds of failed read.
 */
package com.Lanvadex.Taglib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TLDReaderTest {

	@TempDir
	File dir;

	@Test
	void readsATldFileAndTheTldEntriesOfAJar() throws Exception {
		File tld = new File(dir, "tags.tld");
		Files.writeString(tld.toPath(), "<taglib>\n<tag>a</tag>\n</taglib>\n");
		assertEquals("<taglib><tag>a</tag></taglib>", new TLDReader().readTLD(tld.getPath()));

		File jar = new File(dir, "tags.jar");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
			for (String name : new String[] { "META-INF/one.tld", "readme.txt", "META-INF/two.tld" }) {
				out.putNextEntry(new ZipEntry(name));
				// Each entry holds an element named after its path with non-word characters
				// stripped, so META-INF/one.tld becomes <METAINFonetld/> and the output shows
				// which entries were read.
				out.write(("<" + name.replaceAll("\\W", "") + "/>\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals("<METAINFonetld/><METAINFtwotld/>", new TLDReader().readTLD(jar.getPath()));
	}

	@Test
	void aMissingFileGivesTheErrorForm() {
		String error = new TLDReader().readTLD(new File(dir, "missing.tld").getPath());
		assertTrue(error.startsWith("<ERROR Description=\"") && error.contains("missing.tld") && error.endsWith("</ERROR></ERRORS>"),
				error);
		// A .txt path gives an empty string instead of the error form, even though that file does
		// not exist either.
		assertEquals("", new TLDReader().readTLD(new File(dir, "tags.txt").getPath()));
	}
}
