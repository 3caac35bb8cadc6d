/*
 * Handles a retrieve-credentials call. deserializeRequest builds a RetrieveCredentialsRequest
 * without reading any XPath fields. doHandle gets a response from the bound IAuthenticationService
 * and marks it OK. serializeResponse writes a retrieveCredentialsResponse element. On OK that
 * element holds an optional authtoken/cookie element and optional credentials; on any other status
 * it holds an optional message. doHandleTechnicalError yields a response with status ERROR that
 * carries the exception message, which reaches the output through that message branch.
 */
package com.adobe.csi.internal.auth.handlers;

import com.adobe.csi.auth.AuthenticationToken;
import com.adobe.csi.auth.IAuthenticationService;
import com.adobe.csi.auth.RetrieveCredentialsRequest;
import com.adobe.csi.auth.RetrieveCredentialsResponse;
import com.adobe.csi.auth.StatusCode;
import com.adobe.csi.ncomm.AbstractExtensionInvocationHandler;
import com.adobe.csi.ncomm.ICsiRequest;
import com.adobe.csi.ncomm.ICsiRequestParser;
import com.adobe.csi.ncomm.ICsiResponse;
import com.adobe.csi.ncomm.ICsiResponseBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RetrieveCredentialsInvocationHandler extends AbstractExtensionInvocationHandler
{

	private static final String XML_ATTRIBUTE_STATUS = "status";

	private static final String XML_ELEMENT_AUTHTOKEN = "authtoken";

	private static final String XML_ELEMENT_COOKIE = "cookie";

	private static final String XML_ELEMENT_CREDENTIALS = "credentials";

	private static final String XML_ELEMENT_MESSAGE = "message";

	private static final String XML_ELEMENT_PASSWORD = "password";

	private static final String XML_ELEMENT_RETRIEVE_CREDENTIALS_RESPONSE = "retrieveCredentialsResponse";

	private static final String XML_ELEMENT_STORE = "store";

	private static final String XML_ELEMENT_UID = "uid";

	/**
	 * bindAuthenticationService overwrites this field on every call, and
	 * unbindAuthenticationService sets it to null whatever instance is passed. A service must be
	 * bound before doHandle runs.
	 */
	private IAuthenticationService authenticationService;

	/**
	 * Bind an authentication service.
	 *
	 * @param authenticationService
	 *            the authentication service
	 */
	protected void bindAuthenticationService(IAuthenticationService authenticationService)
	{
		this.authenticationService = authenticationService;
	}

	/** {@inheritDoc} */
	@Override
	protected RetrieveCredentialsRequest deserializeRequest(String request) throws IOException
	{
		RetrieveCredentialsRequest retrieveCredentialsRequest = new RetrieveCredentialsRequest();

		ICsiRequestParser csiRequestParser = getCSIRequestParser();

		// The empty list asks the parser for no XPath values, but the request object is still
		// passed in.
		csiRequestParser.parseCSIRequest(request, new ArrayList<ICsiRequestParser.CSIRequestInfo>(0),
				retrieveCredentialsRequest);

		return retrieveCredentialsRequest;
	}

	/** {@inheritDoc} */
	@Override
	protected ICsiResponse doHandle(ICsiRequest csiRequest)
	{

		// CAST...
		RetrieveCredentialsRequest retrieveCredentialsRequest = (RetrieveCredentialsRequest) csiRequest;

		RetrieveCredentialsResponse retrieveCredentialsResponse = this.authenticationService.retrieveCredentials(retrieveCredentialsRequest);

		// OK replaces any status the service set, so serializeResponse always takes the success
		// branch for a normal call.
		retrieveCredentialsResponse.setStatus(StatusCode.OK);

		// ** Return the response
		return retrieveCredentialsResponse;

	}

	/** {@inheritDoc} */
	@Override
	protected ICsiResponse doHandleTechnicalError(Exception e)
	{

		// Create a response
		RetrieveCredentialsResponse retrieveCredentialsResponse = new RetrieveCredentialsResponse();

		// Mark the response as failed
		retrieveCredentialsResponse.setStatus(StatusCode.ERROR);

		// In case of unknown or runtime exception pass exception message to
		// the client via the error details of the response
		retrieveCredentialsResponse.setMessage(e.getMessage());

		return retrieveCredentialsResponse;
	}

	/** {@inheritDoc} */
	@Override
	protected String serializeResponse(ICsiResponse csiResponse) throws IOException
	{
		RetrieveCredentialsResponse retrieveCredentialsResponse = (RetrieveCredentialsResponse) csiResponse;

		ICsiResponseBuilder csiResponseBuilder = getCSIResponseBuilder();

		csiResponseBuilder.start(csiResponse);

		Map<String, String> attributes = new HashMap<String, String>();

		// retrieveCredentialsResponse element
		StatusCode status = retrieveCredentialsResponse.getStatus();
		// A null status omits the attribute, and because null is not OK it also sends the method
		// into the message branch below.
		if (status != null)
		{
			attributes.put(XML_ATTRIBUTE_STATUS, status.getStatus());
		}

		csiResponseBuilder.startElement(XML_ELEMENT_RETRIEVE_CREDENTIALS_RESPONSE, attributes);

		// The map is emptied after the root element so that authtoken, credentials, uid, password
		// and store all receive an empty attribute map.
		attributes.clear();

		// Successful retrieval
		if (status == StatusCode.OK)
		{
			// A null token only omits the authtoken element; credentials may still be written.
			AuthenticationToken authToken = retrieveCredentialsResponse.getAuthenticationToken();

			// authtoken element
			if (authToken != null)
			{

				csiResponseBuilder.startElement(XML_ELEMENT_AUTHTOKEN, attributes);
				{
					// cookie element
					Map<String, String> map = authToken.getAttributes();
					for (Map.Entry<String, String> entry : map.entrySet())
					{
						attributes.put(entry.getKey(), entry.getValue());
					}
					// The element is always named cookie, whatever the token type, and carries
					// every token attribute. The map is cleared right after so that later elements
					// stay attribute-free.
					csiResponseBuilder.startElement(XML_ELEMENT_COOKIE, attributes);
					attributes.clear();
					csiResponseBuilder.endElement(XML_ELEMENT_COOKIE);
				}
				csiResponseBuilder.endElement(XML_ELEMENT_AUTHTOKEN);
			}

			// Credentials are written only when uid is non-null. A null password then becomes an
			// empty password element, and a null uid drops the whole credentials element.
			String uid = retrieveCredentialsResponse.getUserId();
			String password = retrieveCredentialsResponse.getPassword();

			// credentials element
			if (uid != null)
			{
				if (password == null)
				{
					password = "";
				}

				csiResponseBuilder.startElement(XML_ELEMENT_CREDENTIALS, attributes);
				{
					// uid element
					csiResponseBuilder.startElement(XML_ELEMENT_UID, attributes);
					{
						csiResponseBuilder.characters(uid);
					}
					csiResponseBuilder.endElement(XML_ELEMENT_UID);

					// password element
					csiResponseBuilder.startElement(XML_ELEMENT_PASSWORD, attributes);
					{
						csiResponseBuilder.characters(password);
					}
					csiResponseBuilder.endElement(XML_ELEMENT_PASSWORD);

					// isStore is written as the text "true" or "false".
					String store = Boolean.toString(retrieveCredentialsResponse.isStore());

					// store element
					csiResponseBuilder.startElement(XML_ELEMENT_STORE, attributes);
					{
						csiResponseBuilder.characters(store);
					}
					csiResponseBuilder.endElement(XML_ELEMENT_STORE);
				}
				csiResponseBuilder.endElement(XML_ELEMENT_CREDENTIALS);
			}
		}
		else
		{
			// Message in case of error
			String message = retrieveCredentialsResponse.getMessage();
			// The message element appears only for a status other than OK, and only if a message
			// is present.
			if (message != null)
			{
				csiResponseBuilder.startElement(XML_ELEMENT_MESSAGE, null);
				{
					csiResponseBuilder.characters(message);
				}
				csiResponseBuilder.endElement(XML_ELEMENT_MESSAGE);
			}
		}

		csiResponseBuilder.endElement(XML_ELEMENT_RETRIEVE_CREDENTIALS_RESPONSE);

		csiResponseBuilder.finish();

		return csiResponseBuilder.getResult();

	}

	/**
	 * Unbind an authentication service.
	 *
	 * @param authenticationService
	 *            the authentication service
	 */
	protected void unbindAuthenticationService(IAuthenticationService authenticationService)
	{
		// The field is cleared without comparing it to the argument.
		this.authenticationService = null;
	}
}
