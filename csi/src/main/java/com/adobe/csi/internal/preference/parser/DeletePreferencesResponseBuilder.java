/*
 * Serializes a DeletePreferenceResponse into an indented XML string. The root element,
 * deletePreferencesResponse, carries key and status attributes and may hold a message child. build
 * drives a SAX TransformerHandler by hand: it opens the document, emits start and end events in
 * nesting order, and reads the text back from the StringWriter only after endDocument.
 */
package com.adobe.csi.internal.preference.parser;

import com.adobe.csi.preference.DeletePreferenceResponse;
import com.adobe.csi.preference.StatusCode;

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

public class DeletePreferencesResponseBuilder {
  private static final String XML_ATTRIBUTE_KEY = "key";
  private static final String XML_ATTRIBUTE_STATUS = "status";
  private static final String XML_ELEMENT_DELETE_PREFERENCES_RESULT = "deletePreferencesResponse";
  private static final String XML_ELEMENT_MESSAGE = "message";

  public DeletePreferencesResponseBuilder() {
  }
  
  public String build(final DeletePreferenceResponse deletePreferenceResponse) throws IOException {
    final StringWriter stringWriter = new StringWriter();
    final SAXTransformerFactory saxTransformerFactory = (SAXTransformerFactory) TransformerFactory.newInstance();
    try {
      final TransformerHandler transformerHandler = saxTransformerFactory.newTransformerHandler();
      final Transformer serializer = transformerHandler.getTransformer();
      // UTF-8 is only named in the XML declaration; the result is a Java string, so the real bytes
      // depend on how the caller encodes it later.
      serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      serializer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformerHandler.setResult(new StreamResult(stringWriter));
      transformerHandler.startDocument();

      // Null fields are left out rather than written empty. With key font and no status, the root
      // comes out as <deletePreferencesResponse key="font">. The serializer escapes markup
      // characters in values.
      final AttributesImpl attributes = new AttributesImpl();
      final String key = deletePreferenceResponse.getKey();
      if (key != null) {
        attributes.addAttribute("", "", XML_ATTRIBUTE_KEY, null, key);
      }
      final StatusCode status = deletePreferenceResponse.getStatus();
      if (status != null) {
        attributes.addAttribute("", "", XML_ATTRIBUTE_STATUS, null, status.toString());
      }
      transformerHandler.startElement("", "", XML_ELEMENT_DELETE_PREFERENCES_RESULT, attributes);

      final String message = deletePreferenceResponse.getMessage();
      // A null message leaves out the child element entirely, while an empty message still writes
      // an empty message element.
      if (message != null) {
        transformerHandler.startElement("", "", XML_ELEMENT_MESSAGE, new AttributesImpl());
        transformerHandler.characters(message.toCharArray(), 0, message.length());
        transformerHandler.endElement("", "", XML_ELEMENT_MESSAGE);
      }
      
      transformerHandler.endElement("", "", XML_ELEMENT_DELETE_PREFERENCES_RESULT);
      transformerHandler.endDocument();
    } catch (final SAXException e) {
      throw new IOException(e.getMessage());
    } catch (final TransformerConfigurationException e) {
      throw new IOException(e.getMessage());
    }
    return stringWriter.toString();
  }
}
