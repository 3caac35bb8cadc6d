/*
 * Serializes a DeleteCredentialsResponse to an indented XML string by pushing SAX events through
 * an identity TransformerHandler into a StringWriter. The root deleteCredentialsResponse carries
 * the status code as an attribute and wraps an optional message element. A null status or a null
 * message simply leaves that part out. SAX and transformer setup errors reach the caller as
 * IOException with only the message.
 */
package com.adobe.csi.internal.auth.parsers;

import com.adobe.csi.auth.DeleteCredentialsResponse;
import com.adobe.csi.auth.StatusCode;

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

public class DeleteCredentialsResponseBuilder
{
	private static final String XML_ATTRIBUTE_STATUS = "status";
	private static final String XML_ELEMENT_DELETE_CREDENTIALS_RESPONSE = "deleteCredentialsResponse";
	private static final String XML_ELEMENT_MESSAGE = "message";
	
	public DeleteCredentialsResponseBuilder()
	{
	}

	public String build(DeleteCredentialsResponse deleteCredentialsResponse) throws IOException
	{
		StringWriter stringWriter = new StringWriter();
		
		SAXTransformerFactory saxTransformerFactory = (SAXTransformerFactory)TransformerFactory.newInstance();
		
		try
		{
			TransformerHandler transformerHandler = saxTransformerFactory.newTransformerHandler();

			Transformer serializer = transformerHandler.getTransformer();
			// Output goes to a StringWriter as characters, so this setting only names UTF-8 in the
			// XML declaration; the result is Java text, not encoded bytes.
			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			
			transformerHandler.setResult(new StreamResult(stringWriter));
			transformerHandler.startDocument();

			AttributesImpl attributes = new AttributesImpl();

			StatusCode status = deleteCredentialsResponse.getStatus();
			if(status != null)
			{
				// Empty namespace and local name, with the name given as the qualified name,
				// produce an unprefixed, namespace-free attribute.
				attributes.addAttribute("", "", XML_ATTRIBUTE_STATUS, null, status.getStatus());
			}

			transformerHandler.startElement("", "", XML_ELEMENT_DELETE_CREDENTIALS_RESPONSE, attributes);
			
			// Message
			{
				String message = deleteCredentialsResponse.getMessage();
				if(message != null)
				{
					transformerHandler.startElement("", "", XML_ELEMENT_MESSAGE, new AttributesImpl());
					// The serializer escapes markup characters, so a message such as "a<b" is
					// written as "a&lt;b".
					transformerHandler.characters(message.toCharArray(), 0, message.length());
					transformerHandler.endElement("", "", XML_ELEMENT_MESSAGE);
				}
			}
			
			transformerHandler.endElement("", "", XML_ELEMENT_DELETE_CREDENTIALS_RESPONSE);
			// Ending the document completes the serialized output before the writer's text is
			// returned.
			transformerHandler.endDocument();
		}
		catch (SAXException e)
		{
			throw new IOException(e.getMessage());
		}
		catch (TransformerConfigurationException e)
		{
			throw new IOException(e.getMessage());
		}
		
		return stringWriter.toString();
	}
	
}
