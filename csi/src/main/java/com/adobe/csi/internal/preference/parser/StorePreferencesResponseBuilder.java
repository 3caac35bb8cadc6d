/*
 * Serializes a StorePreferenceResponse into an indented XML string. The root,
 * storePreferencesResponse, takes key and status attributes and may hold a message child element.
 * build sends SAX events to a TransformerHandler writing into a StringWriter, with start and end
 * events strictly nested. It reads the text back only after endDocument has flushed the document.
 */
package com.adobe.csi.internal.preference.parser;

import com.adobe.csi.preference.StatusCode;
import com.adobe.csi.preference.StorePreferenceResponse;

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

public class StorePreferencesResponseBuilder {
  private static final String XML_ATTRIBUTE_KEY = "key";
  private static final String XML_ATTRIBUTE_STATUS = "status";
  private static final String XML_ELEMENT_MESSAGE = "message";
  private static final String XML_ELEMENT_STORE_PREFERENCES_RESULT = "storePreferencesResponse";

  public StorePreferencesResponseBuilder() {
  }
  
  public String build(final StorePreferenceResponse storePreferenceResponse) throws IOException {
    final StringWriter stringWriter = new StringWriter();
    final SAXTransformerFactory saxTransformerFactory = (SAXTransformerFactory) TransformerFactory.newInstance();
    try {
      final TransformerHandler transformerHandler = saxTransformerFactory.newTransformerHandler();
      final Transformer serializer = transformerHandler.getTransformer();
      // Only the XML declaration says UTF-8; since the output is a Java string, the actual bytes
      // come from however the caller encodes it.
      serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      serializer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformerHandler.setResult(new StreamResult(stringWriter));
      transformerHandler.startDocument();

      // Each null field is omitted, not written as an empty attribute. Key font and a null status
      // give <storePreferencesResponse key="font">. Status text comes from its toString.
      final AttributesImpl attributes = new AttributesImpl();
      final String key = storePreferenceResponse.getKey();
      if (key != null) {
        attributes.addAttribute("", "", XML_ATTRIBUTE_KEY, null, key);
      }
      final StatusCode status = storePreferenceResponse.getStatus();
      if (status != null) {
        attributes.addAttribute("", "", XML_ATTRIBUTE_STATUS, null, status.toString());
      }
      transformerHandler.startElement("", "", XML_ELEMENT_STORE_PREFERENCES_RESULT, attributes);

      final String message = storePreferenceResponse.getMessage();
      // A null message drops the child element, while an empty message still writes an empty one.
      // Markup characters are escaped on output.
      if (message != null) {
        transformerHandler.startElement("", "", XML_ELEMENT_MESSAGE, new AttributesImpl());
        transformerHandler.characters(message.toCharArray(), 0, message.length());
        transformerHandler.endElement("", "", XML_ELEMENT_MESSAGE);
      }
      
      transformerHandler.endElement("", "", XML_ELEMENT_STORE_PREFERENCES_RESULT);
      transformerHandler.endDocument();
    } catch (final SAXException e) {
      throw new IOException(e.getMessage());
    } catch (final TransformerConfigurationException e) {
      throw new IOException(e.getMessage());
    }
    return stringWriter.toString();
  }
}
