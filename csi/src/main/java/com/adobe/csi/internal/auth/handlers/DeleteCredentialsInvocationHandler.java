/*
 * Handles a delete-credentials call. deserializeRequest reads an optional store flag into a
 * DeleteCredentialsRequest. doHandle passes that request to the bound IAuthenticationService and
 * marks the returned response OK. serializeResponse writes a deleteCredentialsResponse element
 * with an optional status attribute and an optional message child. doHandleTechnicalError instead
 * yields a response with status ERROR that carries the exception's message.
 */
package com.adobe.csi.internal.auth.handlers;

import com.adobe.csi.auth.DeleteCredentialsRequest;
import com.adobe.csi.auth.DeleteCredentialsResponse;
import com.adobe.csi.auth.IAuthenticationService;
import com.adobe.csi.auth.StatusCode;
import com.adobe.csi.ncomm.AbstractExtensionInvocationHandler;
import com.adobe.csi.ncomm.ICsiRequest;
import com.adobe.csi.ncomm.ICsiRequestParser;
import com.adobe.csi.ncomm.ICsiResponse;
import com.adobe.csi.ncomm.ICsiResponseBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeleteCredentialsInvocationHandler extends AbstractExtensionInvocationHandler
{
	private static final String XML_ATTRIBUTE_STATUS = "status";

	private static final String XML_ELEMENT_DELETE_CREDENTIALS_RESPONSE = "deleteCredentialsResponse";

	private static final String XML_ELEMENT_MESSAGE = "message";

	private static final String XPATH_STORE = "//deleteCredentialsRequest/store/text()";

	/**
	 * bindAuthenticationService overwrites this field on every call, and
	 * unbindAuthenticationService sets it to null whatever instance is passed. doHandle uses it
	 * without a check, so a service must be bound first.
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
	protected DeleteCredentialsRequest deserializeRequest(String request) throws IOException
	{
		DeleteCredentialsRequest deleteCredentialsRequest = new DeleteCredentialsRequest();

		ICsiRequestParser csiRequestParser = getCSIRequestParser();

		List<ICsiRequestParser.CSIRequestInfo> csiRequestInfos = new ArrayList<ICsiRequestParser.CSIRequestInfo>(1);

		// Parse Store
		csiRequestInfos.add(new ICsiRequestParser.CSIRequestInfo(XPATH_STORE, false));

		// The list has a single entry, so index 0 below holds the store value.
		csiRequestParser.parseCSIRequest(request, csiRequestInfos, deleteCredentialsRequest);

		Object value = csiRequestInfos.get(0).getValue();

		if (value instanceof String)
		{
			// "true" in any letter case gives true and any other text gives false. A value that is
			// not a String, null included, leaves the default.
			deleteCredentialsRequest.setStore(Boolean.valueOf((String) value));
		}

		return deleteCredentialsRequest;
	}

	/** {@inheritDoc} */
	@Override
	protected ICsiResponse doHandle(ICsiRequest csiRequest)
	{

		// CAST...
		DeleteCredentialsRequest deleteCredentialsRequest = (DeleteCredentialsRequest) csiRequest;

		DeleteCredentialsResponse deleteCredentialsResponse = this.authenticationService.deleteCredentials(deleteCredentialsRequest);

		// The status is set to OK after the service returns, replacing whatever the service set;
		// only doHandleTechnicalError produces ERROR.
		deleteCredentialsResponse.setStatus(StatusCode.OK);

		return deleteCredentialsResponse;

	}

	/** {@inheritDoc} */
	@Override
	protected ICsiResponse doHandleTechnicalError(Exception e)
	{

		// Create a response
		DeleteCredentialsResponse deleteCredentialsResponse = new DeleteCredentialsResponse();

		// Mark the response as failed
		deleteCredentialsResponse.setStatus(StatusCode.ERROR);

		// In case of unknown or runtime exception pass exception message to
		// the client via the error details of the response
		deleteCredentialsResponse.setMessage(e.getMessage());

		return deleteCredentialsResponse;
	}

	/** {@inheritDoc} */
	@Override
	protected String serializeResponse(ICsiResponse csiResponse) throws IOException
	{
		DeleteCredentialsResponse deleteCredentialsResponse = (DeleteCredentialsResponse) csiResponse;

		ICsiResponseBuilder csiResponseBuilder = getCSIResponseBuilder();

		csiResponseBuilder.start(csiResponse);

		Map<String, String> attributes = new HashMap<String, String>();
		// deleteCredentialsResponse element
		StatusCode status = deleteCredentialsResponse.getStatus();
		// A response without a status gets no status attribute instead of failing on getStatus.
		if (status != null)
		{
			attributes.put(XML_ATTRIBUTE_STATUS, status.getStatus());
		}

		csiResponseBuilder.startElement(XML_ELEMENT_DELETE_CREDENTIALS_RESPONSE, attributes);

		// Message in case of error
		String message = deleteCredentialsResponse.getMessage();
		// The message is written whenever it is present, whatever the status. On the error path it
		// carries the exception text, which is omitted if null.
		if (message != null)
		{
			csiResponseBuilder.startElement(XML_ELEMENT_MESSAGE, null);
			{
				csiResponseBuilder.characters(message);
			}
			csiResponseBuilder.endElement(XML_ELEMENT_MESSAGE);
		}

		csiResponseBuilder.endElement(XML_ELEMENT_DELETE_CREDENTIALS_RESPONSE);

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
