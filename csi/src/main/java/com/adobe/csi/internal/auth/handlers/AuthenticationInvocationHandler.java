/*
 * Handles an authentication call. deserializeRequest reads the share-session flag, user id,
 * password and store flag out of the request text by XPath into an AuthenticationRequest. doHandle
 * passes that request to the bound IAuthenticationService and adds a localized error text when the
 * status is a failure. serializeResponse writes the result as an authenticationResponse element.
 * doHandleTechnicalError turns an exception into an AuthenticationResponse with status ERROR. The
 * casts in doHandle and serializeResponse rely on these methods passing only AuthenticationRequest
 * and AuthenticationResponse objects between them.
 */
package com.adobe.csi.internal.auth.handlers;

import com.adobe.csi.auth.AuthenticationRequest;
import com.adobe.csi.auth.AuthenticationResponse;
import com.adobe.csi.auth.AuthenticationToken;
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

/**
 * Invocation handler for the authentication service.
 *
 */
public class AuthenticationInvocationHandler extends AbstractExtensionInvocationHandler
{

	/**
	 * Each XPath selects the text node of one element under authenticationRequest in the incoming
	 * request.
	 */
	private static final String XPATH_PASSWORD = "//authenticationRequest/credentials/password/text()";

	private static final String XPATH_STORE = "//authenticationRequest/credentials/store/text()";

	private static final String XPATH_UID = "//authenticationRequest/credentials/uid/text()";

	private static final String XPATH_SHARE_SESSION = "//authenticationRequest/shareSession/text()";

	/**
	 * The first bindAuthenticationService call sets this field, and only unbinding that same
	 * instance clears it. doHandle uses it without a null check, so a service must be bound before
	 * any request is handled.
	 */
	private IAuthenticationService authService;

	/** {@inheritDoc} */
	@Override
	protected ICsiResponse doHandle(ICsiRequest csiRequest)
	{

		// CAST...
		AuthenticationRequest authReq = (AuthenticationRequest) csiRequest;

		// -------- CALL the SERVICE
		AuthenticationResponse authRes = this.authService.authenticate(authReq);

		// -------- CHECK RESULT
		if (authRes.getStatusCode() == StatusCode.ERROR
				|| authRes.getStatusCode() == StatusCode.ERROR_NO_SUCH_PROVIDER
				|| authRes.getStatusCode() == StatusCode.ERROR_NO_SUCH_SERVICE)
		{
			// In case of error pass error message from Localization
			// Service

			authRes.setErrorDetails(getLocalizationService().getLocalizedMessage(this.getClass().getClassLoader(),
					"com.adobe.csi.auth.authenticate.failed", csiRequest.getLocale()));
		}
		else if (authRes.getStatusCode() == StatusCode.ERROR_UNAUTHORIZED)
		{
			// In case of user unauthorized pass error message from
			// Localization Service

			authRes.setErrorDetails(getLocalizationService().getLocalizedMessage(this.getClass().getClassLoader(),
					"com.adobe.csi.auth.authenticate.unauthorized", csiRequest.getLocale()));
		}

		// OK, and any status other than the four checked above, leaves the service's response as
		// it was returned.
		return authRes;
	}

	/** {@inheritDoc} */
	@Override
	protected ICsiResponse doHandleTechnicalError(Exception e)
	{
		// The exception message, which may be null, becomes the error details. The status is
		// forced to ERROR so that serializeResponse takes its message branch.
		AuthenticationResponse authRes = new AuthenticationResponse();

		// In case of unknown or runtime exception pass exception message to
		// the client via the error details of the response
		authRes.setErrorDetails(e.getMessage());

		// override the status code
		authRes.setStatusCode(StatusCode.ERROR);

		return authRes;
	}

	/**
	 * Bind an authentication service.
	 *
	 * @param authService
	 *            the authentication service
	 */
	protected void bindAuthenticationService(IAuthenticationService authService)
	{
		// Only the first service is kept: with A bound, binding B leaves A in place.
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
		// This compares references: unbinding B while A is held does nothing, while unbinding A
		// clears the field so a later bind can take a new service.
		if (this.authService == authService)
		{
			this.authService = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected AuthenticationRequest deserializeRequest(String request) throws IOException
	{
		AuthenticationRequest authenticationRequest = new AuthenticationRequest();

		ICsiRequestParser csiRequestParser = getCSIRequestParser();

		// Parse SharedSession
		List<ICsiRequestParser.CSIRequestInfo> csiRequestInfos = new ArrayList<ICsiRequestParser.CSIRequestInfo>(4);
		// The order of the adds fixes the indexes read back below: 0 is share session, 1 is uid, 2
		// is password and 3 is store.
		csiRequestInfos.add(new ICsiRequestParser.CSIRequestInfo(XPATH_SHARE_SESSION, false));

		// Parse UID
		csiRequestInfos.add(new ICsiRequestParser.CSIRequestInfo(XPATH_UID, true));

		// Parse Password
		csiRequestInfos.add(new ICsiRequestParser.CSIRequestInfo(XPATH_PASSWORD, true));

		// Parse StoreCredentials
		csiRequestInfos.add(new ICsiRequestParser.CSIRequestInfo(XPATH_STORE, true));

		csiRequestParser.parseCSIRequest(request, csiRequestInfos, authenticationRequest);

		// A value that is not a String, null included, leaves the request's default for that
		// field.
		Object value = csiRequestInfos.get(0).getValue();

		if (value instanceof String)
		{
			// Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" give
			// false.
			authenticationRequest.setSharedSession(Boolean.valueOf((String) value));
		}

		value = csiRequestInfos.get(1).getValue();

		if (value instanceof String)
		{
			authenticationRequest.setUserId((String) value);
		}

		value = csiRequestInfos.get(2).getValue();

		if (value instanceof String)
		{
			authenticationRequest.setPassword((String) value);
		}

		value = csiRequestInfos.get(3).getValue();

		if (value instanceof String)
		{
			authenticationRequest.setStoreCredentials(Boolean.valueOf((String) value));
		}

		return authenticationRequest;

	}

	/** {@inheritDoc} */
	@Override
	protected String serializeResponse(ICsiResponse csiResponse) throws IOException
	{
		assert csiResponse != null : "response != null";

		AuthenticationResponse response = (AuthenticationResponse) csiResponse;

		ICsiResponseBuilder csiResponseBuilder = getCSIResponseBuilder();

		csiResponseBuilder.start(csiResponse);

		Map<String, String> attributes = new HashMap<String, String>();
		// response element
		attributes.put("status", response.getStatusCode().getStatus());
		// The status attribute is written for every response, so getStatusCode must not return
		// null here.
		csiResponseBuilder.startElement("authenticationResponse", attributes);

		// Test if error (only OK is not error!)
		if (response.getStatusCode() == StatusCode.OK)
		{
			// authtoken element
			AuthenticationToken token = response.getAuthenticationToken();
			csiResponseBuilder.startElement("authtoken", null);
			{
				// token data
				attributes.clear();
				Map<String, String> tokenAttributes = token.getAttributes();
				for (Map.Entry<String, String> entry : tokenAttributes.entrySet())
					attributes.put(entry.getKey(), entry.getValue());
				// The token type becomes the element name and the token's attributes become its
				// XML attributes. For example, type "cookie" with one entry gives a cookie element
				// inside authtoken that carries that one attribute and has no text.
				csiResponseBuilder.startElement(token.getType(), attributes);
				csiResponseBuilder.endElement(token.getType());
			}
			csiResponseBuilder.endElement("authtoken");

			// credentials element
			csiResponseBuilder.startElement("credentials", null);

			csiResponseBuilder.startElement("uid", null);
			String uid = response.getUserId();
			csiResponseBuilder.characters(uid);
			csiResponseBuilder.endElement("uid");

			csiResponseBuilder.startElement("password", null);
			String pw = response.getPassword();
			csiResponseBuilder.characters(pw);
			csiResponseBuilder.endElement("password");

			csiResponseBuilder.startElement("store", null);
			String store = Boolean.toString(response.isStore());
			csiResponseBuilder.characters(store);
			csiResponseBuilder.endElement("store");
			csiResponseBuilder.endElement("credentials");

		}
		else
		{
			// message element
			String statusMessage = response.getStatusCode().getMessage();
			// This text comes from the status code's own message, not from the localized error
			// details that doHandle sets. When it is null, no message element is written.
			if (statusMessage != null)
			{
				csiResponseBuilder.startElement("message", null);
				csiResponseBuilder.characters(statusMessage);
				csiResponseBuilder.endElement("message");
			}
		}
		csiResponseBuilder.endElement("authenticationResponse");

		// Elements are closed in the reverse order of opening, and finish is called before
		// getResult reads the text.
		csiResponseBuilder.finish();

		return csiResponseBuilder.getResult();

	}
}
