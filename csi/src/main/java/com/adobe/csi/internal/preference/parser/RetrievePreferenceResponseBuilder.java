/*
 * Writes a RetrievePreferenceResponse as an indented XML string. The root,
 * retrievePreferencesResponse, holds the key, status, type and value as attributes, and an
 * optional message child holds the text. build pushes SAX events into a TransformerHandler bound
 * to a StringWriter, closing the message and root elements in nesting order before endDocument.
 * The string is read from the writer only after that.
 */
package com.adobe.csi.internal.preference.parser;

import com.adobe.csi.preference.PreferenceType;
import com.adobe.csi.preference.RetrievePreferenceResponse;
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

public class RetrievePreferenceResponseBuilder {
  private static final String XML_ATTRIBUTE_KEY = "key";
  private static final String XML_ATTRIBUTE_STATUS = "status";
  private static final String XML_ATTRIBUTE_TYPE = "type";
  private static final String XML_ATTRIBUTE_VALUE = "value";
  private static final String XML_ELEMENT_RETRIEVE_PREFERENCES_RESULT = "retrievePreferencesResponse";
  private static final String XML_ELEMENT_MESSAGE = "message";

  public RetrievePreferenceResponseBuilder() {
  }
  
  public String build(final RetrievePreferenceResponse retrievePreferenceResponse) throws IOException {
    final StringWriter stringWriter = new StringWriter();
    final SAXTransformerFactory saxTransformerFactory = (SAXTransformerFactory) TransformerFactory.newInstance();
    try {
      final TransformerHandler transformerHandler = saxTransformerFactory.newTransformerHandler();
      final Transformer serializer = transformerHandler.getTransformer();
      // The encoding setting only labels the XML declaration as UTF-8; the returned string is
      // characters, and its bytes are decided when the caller writes it out.
      serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      serializer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformerHandler.setResult(new StreamResult(stringWriter));
      transformerHandler.startDocument();

      // Attributes are added in the order key, status, type, value, and each null one is skipped.
      // A response with key font and value 12 but no status or type gives
      // <retrievePreferencesResponse key="font" value="12">.
      final AttributesImpl attributes = new AttributesImpl();
      final String key = retrievePreferenceResponse.getKey();
      if (key != null) {
        attributes.addAttribute("", "", XML_ATTRIBUTE_KEY, null, key);
      }
      final StatusCode status = retrievePreferenceResponse.getStatus();
      if (status != null) {
        attributes.addAttribute("", "", XML_ATTRIBUTE_STATUS, null, status.toString());
      }
      final PreferenceType type = retrievePreferenceResponse.getType();
      if (type != null) {
        // Status and type are written through toString, so their text is whatever those enums
        // return; a parser comparing on toString reads the same text back.
        attributes.addAttribute("", "", XML_ATTRIBUTE_TYPE, null, type.toString());
      }
      final String value = retrievePreferenceResponse.getValue();
      if (value != null) {
        attributes.addAttribute("", "", XML_ATTRIBUTE_VALUE, null, value);
      }
      transformerHandler.startElement("", "", XML_ELEMENT_RETRIEVE_PREFERENCES_RESULT, attributes);

      final String message = retrievePreferenceResponse.getMessage();
      // The message element appears only for a non-null message; an empty string gives an empty
      // element, and the serializer escapes markup characters in the text.
      if (message != null) {
        transformerHandler.startElement("", "", XML_ELEMENT_MESSAGE, new AttributesImpl());
        transformerHandler.characters(message.toCharArray(), 0, message.length());
        transformerHandler.endElement("", "", XML_ELEMENT_MESSAGE);
      }
      
      transformerHandler.endElement("", "", XML_ELEMENT_RETRIEVE_PREFERENCES_RESULT);
      transformerHandler.endDocument();
    } catch (final SAXException e) {
      throw new IOException(e.getMessage());
    } catch (final TransformerConfigurationException e) {
      throw new IOException(e.getMessage());
    }
    return stringWriter.toString();
  }
}
