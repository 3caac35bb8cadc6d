/*
 * Parses an update request made of an updateExtensionsRequest root with optional url children, and
 * produces an UpdateExtensionsRequest. A SAX handler walks a state machine from INITIAL to the
 * root state, into ELEMENT_URL and back for each url, then to DONE. Text inside url elements
 * collects in a buffer that is copied into the request at endDocument. Any unexpected element or
 * end tag throws SAXException, which parse rethrows as IOException with the same message.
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

public class UpdateExtensionsRequestParser
{
  private final SAXParserFactory saxParserFactory;

  public UpdateExtensionsRequestParser( SAXParserFactory saxParserFactory )
  {
    this.saxParserFactory = saxParserFactory;
  }

  public UpdateExtensionsRequest parse( final InputStream request ) throws IOException
  {
    UpdateExtensionsRequest updateExtensionsRequest = null;

    try
    {
      SAXParser saxParser = this.saxParserFactory.newSAXParser();
      Handler handler = new Handler();

      saxParser.parse( request, handler );

      // Never null on a normal return, because the root start tag creates the request and any
      // other root throws.
      updateExtensionsRequest = handler.getUpdateExtensionsRequest();
    }
    catch( ParserConfigurationException ex )
    {
      throw new IOException( ex.getMessage() );
    }
    catch( SAXException ex )
    {
      throw new IOException( ex.getMessage() );
    }

    return updateExtensionsRequest;
  }

  private static class Handler extends DefaultHandler
  {
    private static final String XML_ELEMENT_UPDATE_EXTENSIONS_REQUEST = "updateExtensionsRequest";
    private static final String XML_ELEMENT_URL = "url";

    private ParserState parserState;

    private UpdateExtensionsRequest updateExtensionsRequest;

    /**
     * Shared by every url element, so several url children are joined; <url>a</url><url>b</url>
     * gives the url "ab".
     */
    private final StringBuilder urlBuffer;

    private enum ParserState
    {
      DONE, ELEMENT_UPDATE_EXTENSIONS_REQUEST, ELEMENT_URL, INITIAL;
    }

    Handler()
    {
      this.parserState = ParserState.INITIAL;
      this.urlBuffer = new StringBuilder();
    }

    /**
     * SAX can split one text node across several calls, so text is appended, not assigned; text
     * outside url, such as whitespace inside the root, is dropped.
     */
    public void characters( final char[] ch, final int start, final int length ) throws SAXException
    {
      switch( this.parserState )
      {
      case ELEMENT_URL:
        this.urlBuffer.append( new String( ch, start, length ) );
        
        break;
        
      default:
      }
    }

    public void endDocument() throws SAXException
    {
      super.endDocument();
      
      // An empty or missing url leaves the request's url unset, so <url/> and having no url
      // element give the same result.
      if( this.urlBuffer.length() > 0 )
      {
        this.updateExtensionsRequest.setUrl( this.urlBuffer.toString() );
      }
    }

    public void endElement( final String uri, final String localName, final String name ) throws SAXException
    {
      switch( this.parserState )
      {
      // Closing url returns to the root state, which lets another url element follow.
      case ELEMENT_URL:
        this.parserState = ParserState.ELEMENT_UPDATE_EXTENSIONS_REQUEST;
        
        break;

      case INITIAL:
        throw new SAXException( "Invalid requestformat" );

      case DONE:
        throw new SAXException( "Invalid requestformat" );

      case ELEMENT_UPDATE_EXTENSIONS_REQUEST:
        this.parserState = ParserState.DONE;
        
        break;

      default:
        throw new SAXException( "Unhandeld parser state: " + this.parserState );
      }
    }

    public UpdateExtensionsRequest getUpdateExtensionsRequest()
    {
      return this.updateExtensionsRequest;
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
      // url may hold only text; a nested element is rejected.
      case ELEMENT_URL:
        throw new SAXException( "Invalid requestformat" );

      case INITIAL:
        if( name.equals( XML_ELEMENT_UPDATE_EXTENSIONS_REQUEST ) )
        {
          this.updateExtensionsRequest = new UpdateExtensionsRequest();
          
          this.parserState = ParserState.ELEMENT_UPDATE_EXTENSIONS_REQUEST;
        }
        else
        {
          throw new SAXException( "Invalid requestformat" );
        }
        
        break;

      case DONE:
        throw new SAXException( "Invalid requestformat" );

      case ELEMENT_UPDATE_EXTENSIONS_REQUEST:
        if( name.equals( XML_ELEMENT_URL ) )
        {
          this.parserState = ParserState.ELEMENT_URL;
        }
        else
        {
          throw new SAXException( "Invalid requestformat" );
        }
        
        break;

      default:
        throw new SAXException( "Unhandeld parser state: " + this.parserState );
      }
    }
  }
}
