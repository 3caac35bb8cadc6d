/*
 * Serializes a StoreCredentialsResponse into an indented UTF-8 XML string by sending SAX events
 * through a TransformerHandler into a StringWriter. The storeCredentialsResponse root gets a
 * status attribute when a status is set, and a message child when a message is set. With neither
 * set, the output is an empty root element.
 */
package com.adobe.csi.internal.auth.parsers;

import com.adobe.csi.auth.StatusCode;
import com.adobe.csi.auth.StoreCredentialsResponse;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class StoreCredentialsResponseBuilder {

	private static final String XML_ATTRIBUTE_STATUS = "status";
	private static final String XML_ELEMENT_MESSAGE = "message";
	private static final String XML_ELEMENT_STORE_CREDENTIALS_RESPONSE =
		"storeCredentialsResponse";

	public String build(StoreCredentialsResponse storeCredentialsResponse)
		throws IOException {

		StringWriter stringWriter = new StringWriter();
		SAXTransformerFactory saxTransformerFactory =
			(SAXTransformerFactory)TransformerFactory.newInstance();

		try {
			// With no stylesheet this handler performs an identity transform, so the events below
			// are written out as XML unchanged.
			TransformerHandler transformerHandler =
				saxTransformerFactory.newTransformerHandler();

			Transformer serializer = transformerHandler.getTransformer();

			// Set before startDocument, the first event sent to the result.
			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");

			transformerHandler.setResult(new StreamResult(stringWriter));

			transformerHandler.startDocument();

			AttributesImpl attributes = new AttributesImpl();

			StatusCode status = storeCredentialsResponse.getStatus();
			if (status != null) {
				attributes.addAttribute(
					"", "", XML_ATTRIBUTE_STATUS, null, status.getStatus());
			}

			transformerHandler.startElement(
				"", "", XML_ELEMENT_STORE_CREDENTIALS_RESPONSE, attributes);

			String message = storeCredentialsResponse.getMessage();

			// Unlike the retrieve response builder, the message here is written for any status, OK
			// included.
			if (message != null) {
				transformerHandler.startElement(
					"", "", XML_ELEMENT_MESSAGE, new AttributesImpl());
				transformerHandler.characters(
					message.toCharArray(), 0, message.length());
				transformerHandler.endElement("", "", XML_ELEMENT_MESSAGE);
			}

			transformerHandler.endElement(
				"", "", XML_ELEMENT_STORE_CREDENTIALS_RESPONSE);

			transformerHandler.endDocument();
		}
		catch (SAXException saxe) {
			throw new IOException(saxe.getMessage());
		}
		catch (TransformerConfigurationException tce) {
			throw new IOException(tce.getMessage());
		}

		return stringWriter.toString();
	}

}
