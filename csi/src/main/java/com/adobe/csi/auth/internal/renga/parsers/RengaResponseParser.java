/*
 * Parses the XML reply into a RengaResponse with a SAX state machine. startElement accepts only a
 * response root that holds an authtoken or an error element, the latter with msg and exception
 * children, and throws on anything else. endElement steps the state back up, characters gathers
 * text into two buffers, and endDocument applies that text to the token or error. A new Handler is
 * made for each parse, and SAX or configuration failures leave parse as IOException.
 */
package com.adobe.csi.auth.internal.renga.parsers;

import com.adobe.csi.auth.AuthenticationToken;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a response from Renga. Returns a {@link RengaResponse} object.
 *
 */
public class RengaResponseParser {

	/**
	 * Holds the parser built by the latest parse call; each call replaces it.
	 */
	private SAXParser saxParser;

	private static class Handler extends DefaultHandler {

		private enum ParserState {
			INITIAL,
			PARSE_RESPONSE,
			PARSE_RESPONSE_AUTHTOKEN,
			PARSE_RESPONSE_ERROR,
			PARSE_RESPONSE_ERROR_MSG,
			PARSE_RESPONSE_ERROR_EXCEPTION,
			DONE,
		};

		/**
		 * Tracks element nesting; once DONE is reached after the closing response tag, any further
		 * start or end tag throws.
		 */
		private ParserState state = ParserState.INITIAL;
		/**
		 * Stays null until an error or authtoken element is seen, so an empty response element
		 * makes parse return null.
		 */
		private RengaResponse response;
		private AuthenticationToken token;
		private StringBuilder authTokenBuffer = new StringBuilder();
		private StringBuilder errorMessageBuffer = new StringBuilder();

		public RengaResponse getRengaResponse() {
			return response;
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(
				String uri, String localName, String name, Attributes attributes)
				throws SAXException {

			switch (state) {
			case INITIAL:
				if (name.equals("response")) {
					state = ParserState.PARSE_RESPONSE;
				} else {
					throw new SAXException("Invalid request format.");
				}
				break;
			case PARSE_RESPONSE:
				if (name.equals("error")) {
					state = ParserState.PARSE_RESPONSE_ERROR;
					response = new RengaResponse(RengaResponse.StatusCode.ERROR);
				} else if (name.equals("authtoken")) {
					state = ParserState.PARSE_RESPONSE_AUTHTOKEN;
					response = new RengaResponse(RengaResponse.StatusCode.OK);
					// The token is attached to the response now and filled in later: authtoken
					// attributes are copied here as name/value pairs, and its text is added in
					// endDocument.
					token = AuthenticationToken.createCookie();
					response.setAuthenticationToken(token);
					for (int i = 0; i < attributes.getLength(); ++i) {
						String key = attributes.getQName(i);
						String value = attributes.getValue(i);
						token.addAttribute(key, value);
					}
				} else {
					throw new SAXException("Invalid request format.");
				}
				break;
			case PARSE_RESPONSE_ERROR:
				if (name.equals("msg")) {
					state = ParserState.PARSE_RESPONSE_ERROR_MSG;
				} else if (name.equals("exception")) {
					state = ParserState.PARSE_RESPONSE_ERROR_EXCEPTION;
					// The exception text comes from the msg attribute, not element content; if the
					// attribute is absent this stores null, and getErrorMessage then returns the
					// message alone.
					String exception = attributes.getValue("msg");
					response.setExceptionMessage(exception);
				} else {
					throw new SAXException("Invalid request format.");
				}
				break;
			default:
				throw new SAXException("Unhandled state: " + state);
			}

		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length)
		throws SAXException {
			// Text in any other state, such as whitespace between elements, is dropped.
			if (state == ParserState.PARSE_RESPONSE_AUTHTOKEN) {
				authTokenBuffer.append(new String(ch, start, length));
			}
			// more of the string can be returned when getting to the endTag
			else if (state == ParserState.PARSE_RESPONSE_ERROR_MSG) {
				errorMessageBuffer.append(new String(ch, start, length));

				// Each chunk also sets the message at once, trimmed; endDocument later replaces it
				// with the full untrimmed buffer.
				String value = new String(ch, start, length).trim();
				response.setErrorMessage(value);
			}
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
		 */
		@Override
		public void endDocument() throws SAXException {
			super.endDocument();

			// The three fixed attributes are added only when the authtoken had text, e.g. text XYZ
			// gives value=XYZ plus the fixed type and name.
			if (authTokenBuffer.length() > 0) {
				token.addAttribute("value", authTokenBuffer.toString());
				token.addAttribute("type", "SSO_ADOBE");
				token.addAttribute("name", "WCDServer");
			}
			if (errorMessageBuffer.length() > 0) {
				response.setErrorMessage(errorMessageBuffer.toString());
			}
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {

			// Each end tag moves up one level: closing msg or exception returns to the error
			// state, and closing error or authtoken returns to response.
			switch (state) {
			case PARSE_RESPONSE:
				state = ParserState.DONE;
				break;
			case PARSE_RESPONSE_AUTHTOKEN:
				state = ParserState.PARSE_RESPONSE;
				break;
			case PARSE_RESPONSE_ERROR:
				state = ParserState.PARSE_RESPONSE;
				break;
			case PARSE_RESPONSE_ERROR_MSG:
				state = ParserState.PARSE_RESPONSE_ERROR;
				break;
			case PARSE_RESPONSE_ERROR_EXCEPTION:
				state = ParserState.PARSE_RESPONSE_ERROR;
				break;
			default:
				throw new SAXException("Unhandled state: " + state);
			}
		}

	}

	public RengaResponse parse(InputStream inputStream)
	throws IOException {

		try {
			final SAXParserFactory factory =
				SAXParserFactory.newInstance();
			// do not resolve external entities from the response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			saxParser = factory.newSAXParser();

			Handler handler = new Handler();
			// parse consumes the whole stream before returning, so the handler's response is
			// complete here.
			saxParser.parse(inputStream, handler);

			return handler.getRengaResponse();

        } catch (ParserConfigurationException e) {
            throw new IOException(e.getMessage());
        }
        catch (SAXException e) {
            throw new IOException(e.getMessage());
        }
	}
}
