/*
 * Authenticates a username and password by posting a small XML request to a fixed path under a
 * configured base URL and parsing the XML reply with RengaResponseParser. activate must run first
 * to set the base URL. buildRequestString produces the body. An error reply becomes an
 * AuthenticationException, while network, parsing and serialising failures surface as IOException.
 */
package com.adobe.csi.auth.internal.renga;

import com.adobe.csi.auth.AuthenticationException;
import com.adobe.csi.auth.AuthenticationToken;
import com.adobe.csi.auth.IAuthenticationProvider;
import com.adobe.csi.auth.internal.renga.parsers.RengaResponse;
import com.adobe.csi.auth.internal.renga.parsers.RengaResponseParser;
import com.adobe.csi.core.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Dictionary;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.osgi.service.component.ComponentContext;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Renga authentication provider implementation.
 *
 */
public class RengaAuthenticationProvider
implements IAuthenticationProvider {
	private static final String ACCOUNT_WSAPI_AUTH_V1 = "/account/wsapi/auth/v1";
	private static final Logger LOGGER =
		Logger.getLogger(RengaAuthenticationProvider.class);
	private static final String PROP_RENGA_BASE_URL= "renga.baseUrl";

	/**
	 * Set only in activate; while null, the concatenated text starts with "null" and has no
	 * protocol, so new URL fails with MalformedURLException, which is an IOException.
	 */
	private String baseUrl;

	/* (non-Javadoc)
	 * @see com.adobe.csi.auth.IAuthenticationProvider#authenticate(java.lang.String, java.lang.String)
	 */
	@Override
	public AuthenticationToken authenticate(String username, String password)
	throws AuthenticationException, IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			// The path is appended by plain string concatenation, so no separator is inserted
			// between the base URL and it.
			URL url = new URL( this.baseUrl + ACCOUNT_WSAPI_AUTH_V1);

			URLConnection conn = url.openConnection();
			// Enables sending a request body; for an HTTP URL this makes the request a POST.
			conn.setDoOutput(true);

			outputStream = conn.getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(outputStream);

			writer.write(buildRequestString(username, password));
			// Flushing, not closing, pushes the buffered XML into the connection; the body must be
			// complete before getInputStream, which sends the request and reads the reply.
			writer.flush();

			RengaResponseParser parser =
				new RengaResponseParser();

			inputStream = conn.getInputStream();

			RengaResponse response = parser.parse(inputStream);

			// An error reply's text becomes the exception message; AuthenticationException is not
			// an IOException, so it bypasses the logging catch below.
			if (response.getStatusCode() == RengaResponse.StatusCode.ERROR) {
				throw new AuthenticationException(response.getErrorMessage());
			}

			return response.getAuthenticationToken();

		} catch (IOException e) {
			// This also logs the parser's wrapped SAX failures before rethrowing them unchanged.
			LOGGER.error("{authenticate} Caught exception: " + e.getMessage());
			throw e;
		} finally {
			// Close failures are swallowed so they cannot replace the returned token or the
			// exception already in flight.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					// Ignored
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// Ignored
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.adobe.csi.auth.IAuthenticationProvider#logout(com.adobe.csi.auth.AuthenticationToken)
	 */
	@Override
	public void logout(AuthenticationToken authToken) {
		// No action required
	}

	/**
	 * OSGi component lifecycle callback; reads renga.baseUrl from the component configuration.
	 */
	protected void activate(ComponentContext context) {
		Dictionary<String, Object> properties = context.getProperties();
		this.baseUrl = (String) properties.get(PROP_RENGA_BASE_URL);
	}

	/**
	 * Builds the body through a SAX TransformerHandler, so the serializer escapes markup
	 * characters in the credentials. For username a and password b it gives an XML declaration,
	 * then indented request, username and password elements. A null argument throws
	 * NullPointerException at toCharArray.
	 */
	private String buildRequestString(String username, String password)
	throws IOException {
		StringWriter stringWriter = new StringWriter();

		SAXTransformerFactory saxTransformerFactory = (SAXTransformerFactory)
		TransformerFactory.newInstance();

		try {
			TransformerHandler transformerHandler =
				saxTransformerFactory.newTransformerHandler();
			Transformer serializer = transformerHandler.getTransformer();

			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformerHandler.setResult(new StreamResult(stringWriter));

			transformerHandler.startDocument();

			Attributes attributes = new AttributesImpl();

			transformerHandler.startElement("","","request", attributes);

			transformerHandler.startElement("","","username", attributes);
			transformerHandler.characters(username.toCharArray(), 0, username.length());
			transformerHandler.endElement("","","username");

			transformerHandler.startElement("","","password", attributes);
			transformerHandler.characters(
					password.toCharArray(),0, password.length());
			transformerHandler.endElement("","","password");

			transformerHandler.endElement("","","request");

			transformerHandler.endDocument();
		} catch (SAXException e) {
			// Only the message is copied into the IOException; the original exception is not
			// attached as its cause.
			throw new IOException(e.getMessage());
		}
		catch (TransformerConfigurationException e) {
			throw new IOException(e.getMessage());
		}

		return stringWriter.toString();
	}
}
