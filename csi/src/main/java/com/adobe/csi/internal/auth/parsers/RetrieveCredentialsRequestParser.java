/*
 * Reads a retrieve-credentials request from an XML stream and accepts only a document whose root
 * is a retrieveCredentialsRequest element with no child elements. Each call to parse builds a
 * fresh SAX parser from the injected factory and a new Handler, so no state carries from one
 * request to the next. The handler's state machine moves from INITIAL to the root state and then
 * to DONE. Any other element sequence raises a SAXException, which parse rethrows as an
 * IOException carrying only the message.
 */
package com.adobe.csi.internal.auth.parsers;

import com.adobe.csi.auth.RetrieveCredentialsRequest;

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

public class RetrieveCredentialsRequestParser {

	private static class Handler
		extends DefaultHandler {

		/**
		 * INITIAL means no element has been seen yet, ELEMENT_RETRIEVE_CREDENTIALS_REQUEST means
		 * the root is open, and DONE means the root has closed.
		 */
		private enum ParserState {
			INITIAL,
			ELEMENT_RETRIEVE_CREDENTIALS_REQUEST,
			DONE
		};

		private static final String XML_ELEMENT_RETRIEVE_CREDENTIALS_REQUEST =
			"retrieveCredentialsRequest";

		private ParserState parserState;
		private RetrieveCredentialsRequest retrieveCredentialsRequest;

		Handler() {
			this.parserState = ParserState.INITIAL;
		}

		/**
		 * Only the root can close, so the single legal transition is from the root state to DONE;
		 * an end tag before the root opens or after it closes is rejected.
		 */
		@Override
		public void endElement(String uri, String localName, String name)
			throws SAXException {

			switch (parserState) {
			case INITIAL:
				throw new SAXException("Invalid requestformat");

			case DONE:
				throw new SAXException("Invalid requestformat");

			case ELEMENT_RETRIEVE_CREDENTIALS_REQUEST:
				this.parserState = ParserState.DONE;
				return;

			default:
				throw new SAXException(
					"Unhandeld parser state: " + this.parserState);
			}
		}

		public RetrieveCredentialsRequest getRetrieveCredentialsRequest() {
			return this.retrieveCredentialsRequest;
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

			// The request object is created only when the root opens, so a parse that returns
			// normally yields a non-null request. Any element nested in the root throws, and
			// characters is not overridden, so text is ignored. The request therefore carries no
			// fields taken from the document.
			switch (parserState) {
			case INITIAL:
				if (name.equals(XML_ELEMENT_RETRIEVE_CREDENTIALS_REQUEST)) {
					this.retrieveCredentialsRequest =
						new RetrieveCredentialsRequest();

					this.parserState =
						ParserState.ELEMENT_RETRIEVE_CREDENTIALS_REQUEST;
				}
				else {
					throw new SAXException("Invalid requestformat");
				}

				break;

			case ELEMENT_RETRIEVE_CREDENTIALS_REQUEST:
				throw new SAXException("Invalid requestformat");

			default:
				throw new SAXException(
					"Unhandeld parser state: " + this.parserState);
			}
		}

	}

	private final SAXParserFactory saxParserFactory;

	public RetrieveCredentialsRequestParser(
		SAXParserFactory saxParserFactory) {

		this.saxParserFactory = saxParserFactory;
	}

	public RetrieveCredentialsRequest parse(InputStream request)
		throws IOException {

		RetrieveCredentialsRequest retrieveCredentialsRequest = null;

		try {
			// The factory is supplied by the caller, so its configuration governs how the stream
			// is parsed; a new parser and handler are made on every call.
			SAXParser saxParser = saxParserFactory.newSAXParser();
			Handler handler = new Handler();

			saxParser.parse(request, handler);

			retrieveCredentialsRequest = handler.getRetrieveCredentialsRequest();
		}
		catch (ParserConfigurationException pce) {
			throw new IOException(pce.getMessage());
		}
		catch (SAXException se) {
			throw new IOException(se.getMessage());
		}

		return retrieveCredentialsRequest;
	}

}
