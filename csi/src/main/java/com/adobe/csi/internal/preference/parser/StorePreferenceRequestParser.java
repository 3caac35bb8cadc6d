/*
 * Parses an XML store-preference request into a StorePreferenceRequest with a key, a string value
 * and a PreferenceType. parse creates a new SAX parser from the injected factory, tries to disable
 * external entities and hands the stream to a fresh Handler. The handler accepts one
 * storePreferencesRequest element with no children. It reads all three attributes from that
 * element in one go and turns the type text into an enum constant. A missing attribute, an unknown
 * type or any other element makes the parse fail with an IOException.
 */
package com.adobe.csi.internal.preference.parser;

import com.adobe.csi.preference.PreferenceType;
import com.adobe.csi.preference.StorePreferenceRequest;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class StorePreferenceRequestParser {
  /**
   * Per-document state sits in the Handler and is not reset, so each stream gets a new one.
   */
  private static class Handler extends DefaultHandler {
    private static enum ParserState {DONE, ELEMENT_STORE_PREFERENCES_REQUEST, INITIAL};
    
    private static final String XML_ATTRIBUTE_KEY = "key";
    private static final String XML_ATTRIBUTE_TYPE = "type";
    private static final String XML_ATTRIBUTE_VALUE = "value";
    private static final String XML_ELEMENT_STORE_PREFERENCES_REQUEST = "storePreferencesRequest";

    /**
     * INITIAL becomes ELEMENT_STORE_PREFERENCES_REQUEST at the root start tag and DONE at its end
     * tag; any further element event throws.
     */
    private ParserState parserState = ParserState.INITIAL;
    private StorePreferenceRequest storePreferenceRequest;
    
    Handler() {
      super();
    }
          
    /**
     * Nested start tags are refused earlier, so in the middle state this end tag can only be the
     * root's, and its name is not checked.
     */
    @Override
    public void endElement(final String uri, final String localName, final String name) throws SAXException {
      switch (this.parserState) {
      case INITIAL:
          throw new SAXException("Invalid requestformat");   
      case DONE:
          throw new SAXException("Invalid requestformat");        
      case ELEMENT_STORE_PREFERENCES_REQUEST:
        this.parserState = ParserState.DONE;
        return;
      default: 
        throw new SAXException("Unhandeld parser state: " + this.parserState);
      }
    }
    
    public StorePreferenceRequest getStorePreferenceRequest() {
      return this.storePreferenceRequest;
    }
    
    @Override
    public void startElement(final String uri, final String localName, final String name, final Attributes attributes) throws SAXException {
      switch (this.parserState) {
      case INITIAL:
          // Matching is on the qualified name, so a prefixed root fails. Text content inside the
          // element is discarded by DefaultHandler.
          if (name.equals(XML_ELEMENT_STORE_PREFERENCES_REQUEST)) {
            this.storePreferenceRequest = new StorePreferenceRequest();
            final String key = attributes.getValue(XML_ATTRIBUTE_KEY);
            final String value = attributes.getValue(XML_ATTRIBUTE_VALUE);
            final String type = attributes.getValue(XML_ATTRIBUTE_TYPE);
            // Checks run key, then value, then type. An element missing both key and value reports
            // "key is null". Empty strings pass these checks.
            if (key == null) {
              throw new SAXException("key is null");
            }
            this.storePreferenceRequest.setKey(key);
            // A failed check leaves the request half filled, but the exception ends parse, so the
            // caller never receives it.
            if (value == null) {
              throw new SAXException("value is null");
            }
            this.storePreferenceRequest.setValue(value);
            if (type == null) {
              throw new SAXException("type is null");
            }
            PreferenceType preferenceType = null;
            // The type text must equal some constant's toString exactly, case included. The first
            // match wins and ends the loop. For type="X" with no such constant, preferenceType
            // stays null and the next check throws "preferenceType is invalid".
            for (final PreferenceType currentType : PreferenceType.values()) {
              if (currentType.toString().equals(type)) {
                preferenceType = currentType;
                break;
              }
            }
            if (preferenceType == null) {
              throw new SAXException("preferenceType is invalid");
            }
            this.storePreferenceRequest.setType(preferenceType);
            this.parserState = ParserState.ELEMENT_STORE_PREFERENCES_REQUEST;
            return;
          } else {
            throw new SAXException("Invalid requestformat");
          }
      case DONE:
        throw new SAXException("Invalid requestformat");
      case ELEMENT_STORE_PREFERENCES_REQUEST:
        throw new SAXException("Invalid requestformat");
      default: 
        throw new SAXException("Unhandeld parser state: " + this.parserState);
      }
    }
  }

  private final SAXParserFactory saxParserFactory;

  public StorePreferenceRequestParser(final SAXParserFactory saxParserFactory) {
    this.saxParserFactory = saxParserFactory;
  }

  // Turns off external entity resolution where the parser supports it.
  private static void disableExternalEntities(final SAXParser saxParser) {
    // If either setFeature throws, parsing goes on with the reader unchanged, and a failure on the
    // first feature skips the second.
    try {
      final XMLReader reader = saxParser.getXMLReader();
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (final SAXException e) {
      // feature not supported by this parser
    }
  }

  public StorePreferenceRequest parse(final InputStream request) throws IOException {
    try {
      // Each call builds its own parser and handler, so repeated parse calls share only the
      // factory.
      final SAXParser saxParser = this.saxParserFactory.newSAXParser();
      disableExternalEntities(saxParser);
      final Handler handler = new Handler();
      saxParser.parse(request, handler);
      return handler.getStorePreferenceRequest();
    } catch (final ParserConfigurationException e) {
      throw new IOException(e.getMessage());
    } catch (final SAXException e) {
      throw new IOException(e.getMessage());
    }
  }
}
