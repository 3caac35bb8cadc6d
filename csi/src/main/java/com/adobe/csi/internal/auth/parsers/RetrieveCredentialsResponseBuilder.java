/*
 * Serializes a RetrieveCredentialsResponse into an indented UTF-8 XML string by feeding SAX events
 * to a TransformerHandler that writes into a StringWriter. The root retrieveCredentialsResponse
 * element carries the status code as an attribute. For an OK status the root may hold an
 * authtoken/cookie pair and a credentials block. For any other status, including a null one, it
 * may hold a message element. One AttributesImpl is reused for most start tags, so it is cleared
 * after each use to keep attributes from reaching later elements.
 */
package com.adobe.csi.internal.auth.parsers;

import com.adobe.csi.auth.AuthenticationToken;
import com.adobe.csi.auth.RetrieveCredentialsResponse;
import com.adobe.csi.auth.StatusCode;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class RetrieveCredentialsResponseBuilder {

	private static final String XML_ATTRIBUTE_STATUS = "status";
	private static final String XML_ELEMENT_AUTHTOKEN = "authtoken";
	private static final String XML_ELEMENT_COOKIE = "cookie";
	private static final String XML_ELEMENT_CREDENTIALS = "credentials";
	private static final String XML_ELEMENT_MESSAGE = "message";
	private static final String XML_ELEMENT_PASSWORD = "password";
	private static final String XML_ELEMENT_RETRIEVE_CREDENTIALS_RESPONSE =
		"retrieveCredentialsResponse";
	private static final String XML_ELEMENT_UID = "uid";
	private static final String XML_ELEMENT_STORE = "store";

	public String build(
			RetrieveCredentialsResponse retrieveCredentialsResponse)
		throws IOException {

		StringWriter stringWriter = new StringWriter();
		SAXTransformerFactory saxTransformerFactory =
			(SAXTransformerFactory)TransformerFactory.newInstance();

		try {
			// With no stylesheet this handler performs an identity transform, so the SAX events
			// sent below are written out unchanged as XML.
			TransformerHandler transformerHandler =
				saxTransformerFactory.newTransformerHandler();

			Transformer serializer = transformerHandler.getTransformer();

			// These output properties are set before startDocument, the first event sent to the
			// result.
			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");

			transformerHandler.setResult(new StreamResult(stringWriter));

			transformerHandler.startDocument();

			AttributesImpl attributes = new AttributesImpl();

			StatusCode status = retrieveCredentialsResponse.getStatus();
			if (status != null) {
				attributes.addAttribute(
					"", "", XML_ATTRIBUTE_STATUS, null, status.getStatus());
			}

			transformerHandler.startElement(
				"", "", XML_ELEMENT_RETRIEVE_CREDENTIALS_RESPONSE, attributes);

			// Cleared because the same object is passed next to authtoken, which must be written
			// without attributes.
			attributes.clear();

			if (status == StatusCode.OK) {
				AuthenticationToken authToken =
					retrieveCredentialsResponse.getAuthenticationToken();

				if (authToken != null) {
					transformerHandler.startElement(
						"", "", XML_ELEMENT_AUTHTOKEN, attributes);

					// Each token attribute goes onto cookie, not authtoken; for example the map
					// {name=SID, value=abc} yields <authtoken><cookie name="SID"
					// value="abc"/></authtoken>, with attribute order following the map's
					// iteration order.
					Map<String, String> map = authToken.getAttributes();

					for (Map.Entry<String, String> entry : map.entrySet()) {

						attributes.addAttribute(
							"", "", entry.getKey(), null, entry.getValue());

					}

					transformerHandler.startElement(
						"", "", XML_ELEMENT_COOKIE, attributes);

					// Emptied right after cookie's start tag so that credentials, uid, password
					// and store are written without attributes.
					attributes.clear();

					transformerHandler.endElement("", "", XML_ELEMENT_COOKIE);
					transformerHandler.endElement("", "", XML_ELEMENT_AUTHTOKEN);
				}

				String uid = retrieveCredentialsResponse.getUserId();
				String password =
					retrieveCredentialsResponse.getPassword();

				// The credentials block appears only when a user id is set; a missing password is
				// written as an empty password element rather than being left out.
				if (uid != null) {
					password = (password != null) ? password : "";

					transformerHandler.startElement(
						"", "", XML_ELEMENT_CREDENTIALS, attributes);

					transformerHandler.startElement(
						"", "", XML_ELEMENT_UID, attributes);
					transformerHandler.characters(
						uid.toCharArray(), 0, uid.length());
					transformerHandler.endElement("", "", XML_ELEMENT_UID);

					transformerHandler.startElement(
						"", "" , XML_ELEMENT_PASSWORD, attributes);
					transformerHandler.characters(
						password.toCharArray(), 0, password.length());
					transformerHandler.endElement("", "", XML_ELEMENT_PASSWORD);

					// isStore is written as the text true or false inside the store element.
					String store =
						Boolean.toString(retrieveCredentialsResponse.isStore());

					transformerHandler.startElement(
						"", "" , XML_ELEMENT_STORE, attributes);
					transformerHandler.characters(
						store.toCharArray(), 0, store.length());
					transformerHandler.endElement("", "", XML_ELEMENT_STORE);

					transformerHandler.endElement(
						"", "", XML_ELEMENT_CREDENTIALS);
				}
			}
			else {
				// Reached for every non-OK status and also for a null status, because null never
				// equals OK; the message element is omitted when no message is set.
				String message = retrieveCredentialsResponse.getMessage();

				if (message != null) {
					transformerHandler.startElement(
						"", "", XML_ELEMENT_MESSAGE, new AttributesImpl());
					transformerHandler.characters(
						message.toCharArray(), 0, message.length());
					transformerHandler.endElement("", "", XML_ELEMENT_MESSAGE);
				}
			}

			transformerHandler.endElement(
				"", "", XML_ELEMENT_RETRIEVE_CREDENTIALS_RESPONSE);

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
