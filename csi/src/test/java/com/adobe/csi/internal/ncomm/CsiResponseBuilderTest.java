/*
 * Drives a builder from CsiResponseBuilderFactory through one sequence of calls: start with the
 * response, nested startElement and endElement pairs with characters, finish, then getResult. It
 * checks that the response's UID, RC, version and build number appear as meta_ attributes in the
 * first element's opening tag, and that attribute values and text are escaped.
 */
package com.adobe.csi.internal.ncomm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.csi.ncomm.AbstractCsiResponse;
import com.adobe.csi.ncomm.ICsiResponse;
import com.adobe.csi.ncomm.ICsiResponseBuilder;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CsiResponseBuilderTest {

	@Test
	void metaAttributesGoOnTheFirstElementAndTextIsEscaped() throws Exception {
		AbstractCsiResponse response = new AbstractCsiResponse() {
		};
		response.setUID("u7");
		response.setVersion("1.0.0");
		response.setBuildNumber("b1");
		response.setRC(ICsiResponse.RC_OK);
		ICsiResponseBuilder builder = new CsiResponseBuilderFactory().getNewInstance();
		builder.start(response);
		builder.startElement("root", Map.of("status", "a<b&\"c\""));
		builder.startElement("child", null);
		builder.characters("x < y & z");
		builder.endElement("child");
		builder.endElement("root");
		builder.finish();
		String xml = builder.getResult();
		// Cuts the opening tag from "<root " to its first '>'; the escaped status value holds no
		// raw '>', so the cut ends at the real tag end and the meta checks cannot match the child.
		String root = xml.substring(xml.indexOf("<root "), xml.indexOf('>', xml.indexOf("<root ")));
		// ICsiResponse.RC_OK is expected to be written as 0.
		for (String meta : new String[] { "meta_uid=\"u7\"", "meta_rc=\"0\"", "meta_version=\"1.0.0\"", "meta_build=\"b1\"" }) {
			assertTrue(root.contains(meta), xml);
		}
		// In attribute values, < becomes &lt;, & becomes &amp; and " becomes &quot;.
		assertTrue(xml.contains("status=\"a&lt;b&amp;&quot;c&quot;\""), xml);
		assertTrue(xml.contains("<child>x &lt; y &amp; z</child>"), xml);
	}
}
