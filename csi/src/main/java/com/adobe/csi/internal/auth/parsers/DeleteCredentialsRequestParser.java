/*
 * Reads a deleteCredentialsRequest XML stream into a DeleteCredentialsRequest through a SAX state
 * machine. The root must be deleteCredentialsRequest, and store is the only child it accepts; any
 * other element raises a SAXException, which parse rethrows as IOException holding only the
 * message. Text inside store is buffered during the parse and turned into a boolean once the
 * document ends.
 */
package com.adobe.csi.internal.auth.parsers;

import com.adobe.csi.auth.DeleteCredentialsRequest;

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

public class DeleteCredentialsRequestParser
{
	private final SAXParserFactory saxParserFactory;
	
	private static class Handler extends DefaultHandler
	{
		private static final String XML_ELEMENT_STORE = "store";
		private static final String XML_ELEMENT_DELETE_CREDENTIALS_REQUEST = "deleteCredentialsRequest";
		
		/**
		 * Declaration order carries no meaning; every transition is set explicitly in startElement
		 * and endElement.
		 */
		private enum ParserState
		{
			DONE,
			ELEMENT_STORE,
			ELEMENT_DELETE_CREDENTIALS_REQUEST,
			INITIAL;
		}
		
		private ParserState parserState = ParserState.INITIAL;
		private DeleteCredentialsRequest deleteCredentialsRequest;
		/**
		 * Gathers store text because SAX may deliver it in several chunks; a repeated store
		 * element appends, so "tr" followed by "ue" reads as true.
		 */
		private final StringBuilder storeBuffer = new StringBuilder();

		Handler()
		{
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException
		{
			// External entities are never resolved
			return new InputSource(new StringReader(""));
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException
		{
			switch(parserState)
			{
			// Text in any other state, such as whitespace around store, is ignored.
			case ELEMENT_STORE:
				storeBuffer.append(new String(ch, start, length));
				break;
			default:
				break;
			}
		}

		@Override
		public void endDocument() throws SAXException
		{
			// With no store text, setStore is never called and the request keeps its own default;
			// the value is true only for "true" in any letter case.
			if(storeBuffer.length() > 0)
			{
				deleteCredentialsRequest.setStore(Boolean.parseBoolean(storeBuffer.toString()));
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException
		{
			switch(parserState)
			{
			case ELEMENT_STORE:
				parserState = ParserState.ELEMENT_DELETE_CREDENTIALS_REQUEST;
				break;
			case INITIAL:
				throw new SAXException("Invalid requestformat");
			case DONE:
				throw new SAXException("Invalid requestformat");
			case ELEMENT_DELETE_CREDENTIALS_REQUEST:
				// Closing the root moves to DONE, after which any further element event throws.
				parserState = ParserState.DONE;
				break;
			default:
				throw new SAXException("Unhandeld parser state: " + parserState);
			}
		}

		public DeleteCredentialsRequest getDeleteCredentialsRequest()
		{
			return deleteCredentialsRequest;
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException
		{
			switch(parserState)
			{
			case INITIAL:
				if(name.equals(XML_ELEMENT_DELETE_CREDENTIALS_REQUEST))
				{
					deleteCredentialsRequest = new DeleteCredentialsRequest();
					parserState = ParserState.ELEMENT_DELETE_CREDENTIALS_REQUEST;
				}
				else
				{
					throw new SAXException("Invalid requestformat");
				}
				break;
			case DONE:
				throw new SAXException("Invalid requestformat");
			case ELEMENT_DELETE_CREDENTIALS_REQUEST:
				if(name.equals(XML_ELEMENT_STORE))
				{
					parserState = ParserState.ELEMENT_STORE;
				}
				else
				{
					throw new SAXException("Invalid requestformat");
				}
				break;
			// Reached when an element starts inside store, since ELEMENT_STORE has no case of its
			// own here.
			default:
				throw new SAXException("Unhandeld parser state: " + parserState);
			}
		}
		
	}

	public DeleteCredentialsRequestParser(SAXParserFactory saxParserFactory)
	{
		this.saxParserFactory = saxParserFactory;
	}

	/**
	 * The stream goes to the parser as raw bytes, so the parser takes the encoding from the
	 * document itself.
	 */
	public DeleteCredentialsRequest parse(InputStream request) throws IOException
	{
		DeleteCredentialsRequest deleteCredentialsRequest = null;
		
		try
		{
			SAXParser saxParser = saxParserFactory.newSAXParser();
			Handler handler = new Handler();

			saxParser.parse(request, handler);

			deleteCredentialsRequest = handler.getDeleteCredentialsRequest();
		}
		catch(ParserConfigurationException e)
		{
			throw new IOException(e.getMessage());
		}
		catch(SAXException e)
		{
			throw new IOException(e.getMessage());
		}
		
		return deleteCredentialsRequest;
	}	
}
