/*
 * Reads a store-credentials request from an XML stream into a StoreCredentialsRequest. The Handler
 * tracks the open element with ParserState. The root storeCredentialsRequest may hold an authtoken
 * containing a cookie element, whose attributes become a cookie AuthenticationToken. It may also
 * hold a credentials element with uid, password and store children. Text inside those three leaf
 * elements is gathered into buffers and copied onto the request only in endDocument, after the
 * whole document has been accepted. Any element out of place raises a SAXException, which parse
 * rewraps as an IOException.
 */
package com.adobe.csi.internal.auth.parsers;

import com.adobe.csi.auth.AuthenticationToken;
import com.adobe.csi.auth.StoreCredentialsRequest;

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

public class StoreCredentialsRequestParser {

	private static class Handler
		extends DefaultHandler {

		/**
		 * Each state names the element that is currently open; endElement steps back to the parent
		 * state, and that works because startElement admits only the listed child elements.
		 */
		private enum ParserState {
			INITIAL,
			ELEMENT_STORE_CREDENTIALS_REQUEST,
			ELEMENT_AUTHTOKEN,
			ELEMENT_COOKIE,
			ELEMENT_CREDENTIALS,
			ELEMENT_UID,
			ELEMENT_PASSWORD,
			ELEMENT_STORE,
			DONE
		};

		private static final String XML_ELEMENT_AUTHTOKEN = "authtoken";
		private static final String XML_ELEMENT_COOKIE = "cookie";
		private static final String XML_ELEMENT_CREDENTIALS = "credentials";
		private static final String XML_ELEMENT_PASSWORD = "password";
		private static final String XML_ELEMENT_STORE = "store";
		private static final String XML_ELEMENT_STORE_CREDENTIALS_REQUEST =
			"storeCredentialsRequest";
		private static final String XML_ELEMENT_UID = "uid";

		private ParserState parserState;
		/**
		 * The buffers append rather than assign, because a parser may deliver one text node across
		 * several characters calls.
		 */
		private final StringBuilder passwordBuffer;
		private StoreCredentialsRequest storeCredentialsRequest;
		private final StringBuilder uidBuffer;
		private final StringBuilder storeBuffer;

		Handler() {
			this.parserState = ParserState.INITIAL;
			this.uidBuffer = new StringBuilder();
			this.passwordBuffer = new StringBuilder();
			this.storeBuffer = new StringBuilder();
		}

		@Override
		public void characters(char[] ch, int start, int length)
			throws SAXException {

			// Text outside uid, password and store, such as whitespace between elements, falls to
			// the default branch and is dropped.
			switch(parserState){
			case ELEMENT_UID:
				uidBuffer.append(new String(ch, start, length));
				break;

			case ELEMENT_PASSWORD:
				passwordBuffer.append(new String(ch, start, length));
				break;

			case ELEMENT_STORE:
				storeBuffer.append(new String(ch, start, length));
				break;

			default:
				break;
			}
		}

		@Override
		public void endDocument()
			throws SAXException {

			// An empty buffer leaves the matching setter uncalled, so an absent element and an
			// empty one have the same effect on the request.
			if (uidBuffer.length() > 0) {
				storeCredentialsRequest.setUserId(uidBuffer.toString());
			}

			if (passwordBuffer.length() > 0) {
				storeCredentialsRequest.setPassword(passwordBuffer.toString());
			}

			if (storeBuffer.length() > 0) {
				// Boolean.parseBoolean gives true only for the text true in any letter case; for
				// example yes or 1 gives false.
				storeCredentialsRequest.setStore(Boolean.parseBoolean(storeBuffer.toString()));
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
			throws SAXException {

			// Every end tag moves one level up: the uid, password and store states return to
			// ELEMENT_CREDENTIALS, cookie returns to ELEMENT_AUTHTOKEN, authtoken and credentials
			// return to the root state, and the root moves to DONE.
			switch (parserState) {
			case INITIAL:
				throw new SAXException("Invalid requestformat");

			case DONE:
				throw new SAXException("Invalid requestformat");

			case ELEMENT_UID:
				this.parserState = ParserState.ELEMENT_CREDENTIALS;
				break;

			case ELEMENT_PASSWORD:
				this.parserState = ParserState.ELEMENT_CREDENTIALS;
				break;

			case ELEMENT_STORE:
				this.parserState = ParserState.ELEMENT_CREDENTIALS;
				break;

			case ELEMENT_COOKIE:
				this.parserState = ParserState.ELEMENT_AUTHTOKEN;
				break;

			case ELEMENT_AUTHTOKEN:
				this.parserState = ParserState.ELEMENT_STORE_CREDENTIALS_REQUEST;
				break;

			case ELEMENT_CREDENTIALS:
				this.parserState = ParserState.ELEMENT_STORE_CREDENTIALS_REQUEST;
				break;

			case ELEMENT_STORE_CREDENTIALS_REQUEST:
				this.parserState = ParserState.DONE;
				break;

			default:
				throw new SAXException(
					"Unhandeld parser state: " + this.parserState);
			}
		}

		public StoreCredentialsRequest getStoreCredentialsRequest() {
			return this.storeCredentialsRequest;
		}

		// External entities are never resolved; they expand to nothing.
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
			throws IOException, SAXException {

			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(
				String uri, String localName, String name, Attributes attrs)
			throws SAXException {

			switch (parserState) {

			// The request object is created when the root opens, so a normally completed parse
			// returns a non-null request, and endDocument has an object to fill.
			case INITIAL:
				if (name.equals(XML_ELEMENT_STORE_CREDENTIALS_REQUEST)) {
					this.storeCredentialsRequest = new StoreCredentialsRequest();
					this.parserState = ParserState.ELEMENT_STORE_CREDENTIALS_REQUEST;
				}
				else {
					throw new SAXException("Invalid requestformat");
				}
				break;

			case ELEMENT_UID:
				throw new SAXException("Invalid requestformat");

			case ELEMENT_PASSWORD:
				throw new SAXException("Invalid requestformat");

			case DONE:
				throw new SAXException("Invalid requestformat");

			// Under the root only authtoken and credentials are accepted, in either order; because
			// each returns to this state when it closes, either may appear again.
			case ELEMENT_STORE_CREDENTIALS_REQUEST:
				if (name.equals(XML_ELEMENT_AUTHTOKEN)) {
					this.parserState = ParserState.ELEMENT_AUTHTOKEN;
				}
				else if (name.equals(XML_ELEMENT_CREDENTIALS)) {
					this.parserState = ParserState.ELEMENT_CREDENTIALS;
				}
				else {
					throw new SAXException("Invalid requestformat");
				}
				break;

			case ELEMENT_AUTHTOKEN:
				if (name.equals(XML_ELEMENT_COOKIE)) {
					// Each cookie attribute is copied under its qualified name; for example
					// <cookie name="SID" value="abc"/> gives a token with name=SID and value=abc.
					// A later cookie replaces the token set here.
					AuthenticationToken authToken = AuthenticationToken.createCookie();
					int attrCnt = attrs.getLength();

					for (int i = 0; i < attrCnt; ++i) {
						final String key = attrs.getQName(i);
						final String value = attrs.getValue(i);

						authToken.addAttribute(key, value);
					}

					storeCredentialsRequest.setAuthenticationToken(authToken);

					parserState = ParserState.ELEMENT_COOKIE;
				}
				else {
					throw new SAXException("Invalid requestformat");
				}
				break;

			// cookie, uid and password admit no children; a child inside store reaches the default
			// branch and is rejected there as well.
			case ELEMENT_COOKIE:
				throw new SAXException("Invalid requestformat");

			case ELEMENT_CREDENTIALS:
				if (name.equals(XML_ELEMENT_UID)) {
					this.parserState = ParserState.ELEMENT_UID;
				}
				else if (name.equals(XML_ELEMENT_PASSWORD)) {
					this.parserState = ParserState.ELEMENT_PASSWORD;
				}
				else if (name.equals(XML_ELEMENT_STORE)) {
					this.parserState = ParserState.ELEMENT_STORE;
				}
				else {
					throw new SAXException("Invalid requestformat");
				}
				break;

			default:
				throw new SAXException(
					"Unhandeld parser state: " + this.parserState);
			}
		}

	}

	private final SAXParserFactory saxParserFactory;

	public StoreCredentialsRequestParser(
		SAXParserFactory saxParserFactory) {

		this.saxParserFactory = saxParserFactory;
	}

	public StoreCredentialsRequest parse(InputStream request)
		throws IOException {
		StoreCredentialsRequest storeCredentialsRequest = null;

		try {
			// A fresh parser and handler on every call keep the buffers and state from one request
			// out of the next.
			SAXParser saxParser = saxParserFactory.newSAXParser();
			Handler handler = new Handler();

			saxParser.parse(request, handler);

			storeCredentialsRequest = handler.getStoreCredentialsRequest();
		}
		catch (ParserConfigurationException pce) {
			throw new IOException(pce.getMessage());
		}
		catch (SAXException se) {
			throw new IOException(se.getMessage());
		}

		return storeCredentialsRequest;
	}

}
