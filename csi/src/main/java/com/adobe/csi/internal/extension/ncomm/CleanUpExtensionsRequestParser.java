/*
 * Checks that a clean-up request is XML made of a single empty cleanUpExtensionsRequest element.
 * parse runs a SAX parser from the supplied factory with a private handler. The handler's state
 * machine moves from INITIAL to ELEMENT_CLEAN_UP_EXTENSIONS_REQUEST on the root start tag and to
 * DONE on its end tag. Any other element or order throws SAXException, and parse rethrows parser
 * and SAX errors as IOException carrying only the message.
 */
package com.adobe.csi.internal.extension.ncomm;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CleanUpExtensionsRequestParser
{
  /**
   * Supplied by the caller; parse creates a new SAXParser from it on every call.
   */
  private final SAXParserFactory saxParserFactory;

  public CleanUpExtensionsRequestParser( SAXParserFactory saxParserFactory )
  {
    this.saxParserFactory = saxParserFactory;
  }

  public CleanUpExtensionsRequest parse( final InputStream request ) throws IOException
  {
    CleanUpExtensionsRequest cleanUpExtensionsRequest = null;

    try
    {
      SAXParser saxParser = this.saxParserFactory.newSAXParser();
      Handler handler = new Handler();

      // An exception thrown from a handler callback ends the parse at the first element that
      // breaks the expected order.
      saxParser.parse( request, handler );

      cleanUpExtensionsRequest = handler.getCleanUpExtensionsRequest();
    }
    catch( ParserConfigurationException e )
    {
      throw new IOException( e.getMessage() );
    }
    catch( SAXException e )
    {
      throw new IOException( e.getMessage() );
    }

    // Never null on a normal return, because a root with any other name makes the handler throw.
    return cleanUpExtensionsRequest;
  }

  private static class Handler extends DefaultHandler
  {
    private static final String XML_ELEMENT_CLEAN_UP_EXTENSIONS_REQUEST = "cleanUpExtensionsRequest";

    private CleanUpExtensionsRequest cleanUpExtensionsRequest;

    private ParserState parserState;

    /**
     * States only move forward: INITIAL, then ELEMENT_CLEAN_UP_EXTENSIONS_REQUEST, then DONE.
     */
    private enum ParserState
    {
      DONE, ELEMENT_CLEAN_UP_EXTENSIONS_REQUEST, INITIAL;
    }

    Handler()
    {
      this.parserState = ParserState.INITIAL;
    }

    /**
     * Only the root's end tag can be legal here, since any child start tag has already failed; for
     * example, <cleanUpExtensionsRequest/> gives one start and one end and leaves the state at
     * DONE.
     */
    public void endElement( final String uri, final String localName, final String name ) throws SAXException
    {
      switch( this.parserState )
      {
      case INITIAL:
        throw new SAXException( "Invalid requestformat" );

      case DONE:
        throw new SAXException( "Invalid requestformat" );

      case ELEMENT_CLEAN_UP_EXTENSIONS_REQUEST:
        this.parserState = ParserState.DONE;

        break;

      default:
        // Reached only if a state is added to the enum without a matching case.
        throw new SAXException( "Unhandeld parser state: " + this.parserState );
      }
    }

    public CleanUpExtensionsRequest getCleanUpExtensionsRequest()
    {
      return this.cleanUpExtensionsRequest;
    }

    // External entities resolve to empty content
    public InputSource resolveEntity( final String publicId, final String systemId )
    {
      return new InputSource( new StringReader( "" ) );
    }

    public void startElement( final String uri, final String localName, final String name, final Attributes attributes ) throws SAXException
    {
      switch( this.parserState )
      {
      case INITIAL:
        // Compares the qName argument, so a prefixed root such as ns:cleanUpExtensionsRequest is
        // rejected.
        if( name.equals( XML_ELEMENT_CLEAN_UP_EXTENSIONS_REQUEST ) )
        {
          this.cleanUpExtensionsRequest = new CleanUpExtensionsRequest();
          
          this.parserState = ParserState.ELEMENT_CLEAN_UP_EXTENSIONS_REQUEST;
        }
        else
        {
          throw new SAXException( "Invalid requestformat" );
        }
        
        break;

      case DONE:
        throw new SAXException( "Invalid requestformat" );

      case ELEMENT_CLEAN_UP_EXTENSIONS_REQUEST:
        // The request element may not contain child elements; any text inside it is ignored
        // because characters is not overridden.
        throw new SAXException( "Invalid requestformat" );              

      default:
        throw new SAXException( "Unhandeld parser state: " + this.parserState );
      }
    }
  }
}
