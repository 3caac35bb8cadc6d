/*
 * Handles a logout call. deserializeRequest builds a LogoutRequest without reading any XPath
 * fields. doHandle forwards that request to the bound IAuthenticationService and returns its
 * LogoutResponse unchanged. serializeResponse writes a logoutResponse element that carries only a
 * status attribute. doHandleTechnicalError yields an ERROR response with no further details.
 */
package com.adobe.csi.internal.auth.handlers;

import com.adobe.csi.auth.IAuthenticationService;
import com.adobe.csi.auth.LogoutRequest;
import com.adobe.csi.auth.LogoutResponse;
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

/**
 * Invocation handler for the logout service.
 * 
 */
public class LogoutInvocationHandler extends AbstractExtensionInvocationHandler
{

	/**
	 * Binding keeps the first service: a second bind is ignored, and unbind clears the field only
	 * when given that same instance. doHandle needs a bound service.
	 */
	private IAuthenticationService authService;

	/** {@inheritDoc} */
	@Override
	protected ICsiResponse doHandle(ICsiRequest csiRequest)
	{
		// CAST...
		LogoutRequest logoutReq = (LogoutRequest) csiRequest;

		// -------- CALL the SERVICE
		LogoutResponse logoutRes = this.authService.logout(logoutReq);

		return logoutRes;
	}

	/** {@inheritDoc} */
	@Override
	protected ICsiResponse doHandleTechnicalError(Exception e)
	{
		LogoutResponse logoutRes = new LogoutResponse();

		// Only the status is set. Since serializeResponse reads nothing else, the exception text
		// does not appear in the output.
		logoutRes.setStatusCode(StatusCode.ERROR);

		return logoutRes;
	}

	/**
	 * Bind an authentication service.
	 * 
	 * @param authService
	 *            the authentication service
	 */
	protected void bindAuthenticationService(IAuthenticationService authService)
	{
		if (this.authService == null)
		{
			this.authService = authService;
		}

	}

	/**
	 * Unbind an authentication service.
	 * 
	 * @param authService
	 *            the authentication service
	 */
	protected void unbindAuthenticationService(IAuthenticationService authService)
	{
		if (this.authService == authService)
		{
			this.authService = null;
		}

	}

	@Override
	protected LogoutRequest deserializeRequest(String request) throws IOException
	{

		LogoutRequest logoutRequest = new LogoutRequest();

		ICsiRequestParser csiRequestParser = getCSIRequestParser();

		// The empty list asks the parser for no XPath values, but the request object is still
		// handed to it.
		csiRequestParser.parseCSIRequest(request, new ArrayList<ICsiRequestParser.CSIRequestInfo>(0), logoutRequest);

		return logoutRequest;
	}

	@Override
	protected String serializeResponse(ICsiResponse csiResponse) throws IOException
	{
		assert csiResponse != null : "response != null";

		LogoutResponse response = (LogoutResponse) csiResponse;

		ICsiResponseBuilder csiResponseBuilder = getCSIResponseBuilder();

		csiResponseBuilder.start(csiResponse);

		Map<String, String> attributes = new HashMap<String, String>();

		// This must be non-null, because getStatus is called on it without a check.
		StatusCode statusCode = response.getStatusCode();

		// logoutResponse element
		attributes.put("status", statusCode.getStatus());

		csiResponseBuilder.startElement("logoutResponse", attributes);

		attributes.clear();

		csiResponseBuilder.endElement("logoutResponse");

		csiResponseBuilder.finish();

		return csiResponseBuilder.getResult();

	}

}
