/*
 * Checks that UserManifestParser, built on a SAX parser factory, reads the extension bundles of a
 * user manifest. It also checks that a manifest lacking the TTL attribute is refused with
 * IOException.
 */
package com.adobe.csi.internal.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;

class UserManifestParserTest {

	UserManifestParser parser = new UserManifestParser(SAXParserFactory.newInstance());

	@Test
	void readsTheBundlesAndRefusesAManifestWithoutTtl() throws Exception {
		String manifest = "<UserManifest TTL=\"60\" ETag=\"e1\"><ExtensionBundles>"
				+ "<ExtensionBundle Id=\"com.example.ext\" Version=\"1.0.0\" URL=\"http://localhost/ext.zxp\"/>"
				+ "</ExtensionBundles></UserManifest>";
		assertEquals(1, parser.parse(stream(manifest)).getExtensionBundles().size());
		assertThrows(IOException.class, () -> parser.parse(stream("<UserManifest ETag=\"e1\"/>")));
	}

	/**
	 * Encodes the test XML as UTF-8 bytes for the parser.
	 */
	private static ByteArrayInputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}
}
