/*
 * Checks an XML logout request string with a SAX state machine and returns a new LogoutRequest.
 * The root must be logoutRequest, and its only accepted children are extensionId elements, in any
 * number. Anything else fails the parse, including markup nested inside extensionId. The
 * extensionId text is not read, so nothing in the returned object is taken from the document.
 * Parse and parser setup errors are rethrown as IOException holding only the message.
 */
package com.adobe.csi.internal.auth.parsers;

import com.adobe.csi.auth.LogoutRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LogoutRequestParser
{
	private SAXParserFactory saxParserFactory;

	//
	// CONSTRUCTOR
	//
	public LogoutRequestParser(SAXParserFactory saxParserFactory)
	{
		this.saxParserFactory = saxParserFactory;
	}
	
	//
	// PUBLIC
	//
	public LogoutRequest parse(String request) throws IOException
	{
		try
		{
			SAXParser saxParser = saxParserFactory.newSAXParser();
			
			// A new handler per call, since its state only moves forward and is never reset.
			Handler handler = new Handler();
			
			// The string is encoded to UTF-8 bytes so the parser does its own decoding, by default
			// as UTF-8 when the document has no encoding declaration.
			InputSource source = new InputSource(new ByteArrayInputStream(request.getBytes("UTF-8")));
			
			saxParser.parse(source, handler);
			
			return handler.getLogoutRequest();
		}
		catch (ParserConfigurationException e)
		{
			throw new IOException(e.getMessage());
		}
		catch (SAXException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	//
	// PRIVATE
	//
	private static class Handler extends DefaultHandler
	{
		//
		// PARSER STATE
		//
		private enum ParserState
		{
			INITIAL,
			PARSE_REQUEST,
			PARSE_REQUEST_SERVICE,
			DONE,
		};
		
		//
		// MEMBER VARIABLES
		//
		private LogoutRequest logoutRequest;
		/**
		 * INITIAL until the root opens, PARSE_REQUEST inside it, PARSE_REQUEST_SERVICE inside an
		 * extensionId, and DONE once the root closes.
		 */
		private ParserState state = ParserState.INITIAL;
		
		//
		// PUBLIC
		//
		public LogoutRequest getLogoutRequest()
		{
			return logoutRequest;
		}

		//
		// DefaultHandler
		//
		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
		{
			// External entities are never resolved
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			switch(state)
			{
			case INITIAL:
			{
				if(name.equals("logoutRequest"))
				{
					logoutRequest = new LogoutRequest();

					state = ParserState.PARSE_REQUEST;
				}
				else
				{
					throw new SAXException("Invalid request format.");
				}
				break;
			}
			case PARSE_REQUEST:
			{
				if(name.equals("extensionId"))
				{
					state = ParserState.PARSE_REQUEST_SERVICE;
				}
				else
				{
					throw new SAXException("Invalid request format.");
				}
				break;
			}
			// Covers an element starting inside extensionId or after the root has closed.
			default:
			{
				throw new SAXException("Unhandled state: " + state);
			}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			if(state == ParserState.PARSE_REQUEST_SERVICE)
			{
				// Currently unused
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException
		{
			// The tag name is not compared; SAX rejects mismatched tags, so each close pairs with
			// the element whose start set the current state.
			switch(state)
			{
			case PARSE_REQUEST:
			{
				state = ParserState.DONE;
				break;
			}
			case PARSE_REQUEST_SERVICE:
			{
				state = ParserState.PARSE_REQUEST;
				break;
			}
			default:
			{
				throw new SAXException("Unhandled state: " + state);
			}
			}
		}		
	}	
}
