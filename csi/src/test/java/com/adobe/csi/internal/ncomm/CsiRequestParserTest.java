/*
 * Checks how CsiRequestParser fills path-based request entries and the request itself from an XML
 * string. A path picks an attribute value, and the meta_uid and meta_locale attributes land on the
 * request. A value whose flag is false must be present, and input that is not well-formed XML
 * fails with IOException.
 */
package com.adobe.csi.internal.ncomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adobe.csi.ncomm.AbstractCsiRequest;
import com.adobe.csi.ncomm.ICsiRequestParser.CSIRequestInfo;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class CsiRequestParserTest {

	CsiRequestParser parser = new CsiRequestParser();
	/**
	 * JUnit's default per-method lifecycle gives each test its own parser and request.
	 */
	AbstractCsiRequest request = new AbstractCsiRequest() {
	};

	@Test
	void valuesAndMetaAttributesAreRead() throws Exception {
		CSIRequestInfo key = new CSIRequestInfo("/req/@key", false);
		// A flag of true lets the path match nothing: the value stays null instead of failing,
		// unlike the false flag in the next test.
		CSIRequestInfo missing = new CSIRequestInfo("/req/@other", true);
		parser.parseCSIRequest("<req key=\"k1\" meta_uid=\"u7\" meta_locale=\"de_DE\"/>", List.of(key, missing), request);
		assertEquals("k1", key.getValue());
		assertNull(missing.getValue());
		assertEquals("u7", request.getUID());
		assertEquals("de_DE", request.getLocale());

		// A fresh request shows that, without meta attributes, UID and locale stay null.
		AbstractCsiRequest plain = new AbstractCsiRequest() {
		};
		parser.parseCSIRequest("<req key=\"k2\"/>", List.of(key), plain);
		assertNull(plain.getUID());
		assertNull(plain.getLocale());
	}

	@Test
	void missingMandatoryValueOrBadXmlFails() {
		assertThrows(IOException.class, () -> parser.parseCSIRequest("<req/>",
				List.of(new CSIRequestInfo("/req/@key", false)), request));
		// Unterminated markup fails even when no values are asked for.
		assertThrows(IOException.class, () -> parser.parseCSIRequest("<req", List.of(), request));
	}
}
