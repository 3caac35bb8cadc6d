/*
 * Turns an XML authentication request string into an AuthenticationRequest by running a SAX parse
 * through a new state-machine handler. The handler accepts authenticationRequest as the root, with
 * extensionId, shareSession and credentials as its children, and uid, password and store inside
 * credentials; any other element aborts the parse. Text of the wanted elements is gathered into
 * buffers as events stream past. Only at endDocument are those buffers copied into the request
 * object. Parse and parser setup errors reach the caller as IOException carrying only the original
 * message.
 */
package com.adobe.csi.internal.auth.parsers;

import com.adobe.csi.auth.AuthenticationRequest;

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

public class AuthenticationRequestParser
{
	/**
	 * Supplied by the caller; a new SAXParser is made from it on every parse, so any features set
	 * on the factory apply to each request.
	 */
	private SAXParserFactory saxParserFactory;
	
	//
	// CONSTRUCTOR
	//
	public AuthenticationRequestParser(SAXParserFactory saxParserFactory)
	{
		this.saxParserFactory = saxParserFactory;
	}
	
	//
	// PUBLIC
	//
	public AuthenticationRequest parse(String request) throws IOException
	{
		try
		{
			// A new parser and handler per call keep state and buffers from carrying over between
			// requests, since the handler never resets them.
			SAXParser saxParser = saxParserFactory.newSAXParser();
			
			Handler handler = new Handler();
			
			// The string is encoded to UTF-8 bytes and the parser decodes them itself; by XML
			// rules, a document without an encoding declaration is read as UTF-8.
			InputSource source = new InputSource(new ByteArrayInputStream(request.getBytes("UTF-8")));
			
			saxParser.parse(source, handler);
			
			return handler.getAuthenticationRequest();
		}
		catch (ParserConfigurationException e)
		{
			// Only the message survives; the original exception is not attached as the cause.
			throw new IOException(e.getMessage());
		}
		catch (SAXException e)
		{
			throw new IOException(e.getMessage());
		}
	}
	
	//
	// HANDLER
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
			PARSE_REQUEST_SHARE_SESSION,
			PARSE_REQUEST_CREDENTIALS,
			PARSE_REQUEST_CREDENTIALS_UID,
			PARSE_REQUEST_CREDENTIALS_PWD,
			PARSE_REQUEST_CREDENTIALS_STORE,
			DONE,
		};
		
		//
		// MEMBER VARIABLES
		//
		private AuthenticationRequest authenticationRequest;
		/**
		 * Tracks the element currently open: startElement moves one level deeper and endElement
		 * one level back out.
		 */
		private ParserState state = ParserState.INITIAL;
		/**
		 * Buffers gather text because SAX may split one element's text over several characters
		 * calls; they are never cleared, so two uid elements holding "ab" and "c" give a user id
		 * of "abc".
		 */
		private StringBuilder passwordBuffer = new StringBuilder();
		private StringBuilder userBuffer = new StringBuilder();
		private StringBuilder shareSessionBuffer = new StringBuilder();
		private StringBuilder credentialsStoreBuffer = new StringBuilder();
		
		//
		// PUBLIC
		//
		public AuthenticationRequest getAuthenticationRequest()
		{
			return authenticationRequest;
		}
		
		//
		// DefaultHandler
		//
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException
		{
			// External entities are never resolved
			return new InputSource(new StringReader(""));
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException
		{
			switch(state)
			{
				case INITIAL:
				{
					if(name.equals("authenticationRequest"))
					{
						authenticationRequest = new AuthenticationRequest();
						
						state = ParserState.PARSE_REQUEST;
					}
					else
					{
						throw new SAXException("Invalid request format.");
					}
					break;
				}
				
				// Children of the root may come in any order and any number of times; each one
				// sets the state that characters uses to route its text.
				case PARSE_REQUEST:
				{
					if(name.equals("extensionId"))
					{
						state = ParserState.PARSE_REQUEST_SERVICE;
					}
					else if(name.equals("shareSession"))
					{
						state = ParserState.PARSE_REQUEST_SHARE_SESSION;
					}
					else if(name.equals("credentials"))
					{
						state = ParserState.PARSE_REQUEST_CREDENTIALS;
					}
					else
					{						
						throw new SAXException("Invalid request format.");
					}
					break;
				}
				
				case PARSE_REQUEST_CREDENTIALS:
				{
					if(name.equals("uid"))
					{
						state = ParserState.PARSE_REQUEST_CREDENTIALS_UID;
					}
					else if(name.equals("password"))
					{
						state = ParserState.PARSE_REQUEST_CREDENTIALS_PWD;
					}
					else if(name.equals("store"))
					{
						state = ParserState.PARSE_REQUEST_CREDENTIALS_STORE;
					}
					else
					{
						throw new SAXException("Invalid request format.");
					}
					break;
				}
				// Reached when an element starts inside a leaf such as uid or shareSession, or
				// after the root has closed, so nested markup in a value fails the whole parse.
				default:
				{
					throw new SAXException("Unhandled state: " + state);
				}
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException
		{
			// Text seen in PARSE_REQUEST or PARSE_REQUEST_CREDENTIALS, such as indentation between
			// elements, matches no branch and is dropped.
			if(state==ParserState.PARSE_REQUEST_SERVICE)
			{
				// Currently unused
			}
			else if(state==ParserState.PARSE_REQUEST_SHARE_SESSION)
			{
				shareSessionBuffer.append(new String(ch,start,length));
			}
			else if(state==ParserState.PARSE_REQUEST_CREDENTIALS_UID)
			{	
				userBuffer.append(new String(ch,start,length));
			}
			else if(state==ParserState.PARSE_REQUEST_CREDENTIALS_PWD)
			{
				passwordBuffer.append(new String(ch,start,length));
			}
			else if(state==ParserState.PARSE_REQUEST_CREDENTIALS_STORE)
			{
				credentialsStoreBuffer.append(new String(ch,start,length));
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException
		{
			// The closing tag's name is not compared; the state alone decides the step back, which
			// holds because startElement only enters states for allowed names and SAX rejects
			// mismatched tags.
			switch(state)
			{
				case PARSE_REQUEST:
				{
					state = ParserState.DONE;
					break;
				}
				
				case PARSE_REQUEST_CREDENTIALS:
				case PARSE_REQUEST_SERVICE:
				case PARSE_REQUEST_SHARE_SESSION:
				{
					state = ParserState.PARSE_REQUEST;
					break;
				}
				
				case PARSE_REQUEST_CREDENTIALS_UID:
				case PARSE_REQUEST_CREDENTIALS_PWD:
				case PARSE_REQUEST_CREDENTIALS_STORE:
				{
					state = ParserState.PARSE_REQUEST_CREDENTIALS;
					break;
				}
				default:
				{
					throw new SAXException("Unhandled state: " + state);
				}
				
			}
		}
		
		@Override
		public void endDocument() throws SAXException
		{
			super.endDocument();
			
			// An empty buffer leaves its field unset, so to the caller an absent element looks the
			// same as an empty one such as <uid/>.
			if(userBuffer.length()>0)
			{
				authenticationRequest.setUserId(userBuffer.toString());
			}
			if(passwordBuffer.length()>0)
			{
				authenticationRequest.setPassword(passwordBuffer.toString());
			}
			if(shareSessionBuffer.length()>0)
			{
				// Boolean.parseBoolean gives true only for "true" in any letter case; "yes" or "
				// true " with spaces give false.
				authenticationRequest.setSharedSession(Boolean.parseBoolean(shareSessionBuffer.toString()));
			}
			if(credentialsStoreBuffer.length()>0)
			{
				authenticationRequest.setStoreCredentials(Boolean.parseBoolean(credentialsStoreBuffer.toString()));
			}
		}
		
		//
		// PRIVATE
		//
		private boolean parseBoolean(String value)
		{
			if(value.equals("0"))
			{
				return false;
			}
			else if(value.equals("1"))
			{
				return true;
			}
			else
			{
				return Boolean.valueOf(value);
			}
		}
	}
}
