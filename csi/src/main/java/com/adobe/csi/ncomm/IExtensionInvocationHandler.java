package com.adobe.csi.ncomm;

/**
 * Represents a handler interface where a concrete implementation will handle an
 * incoming requests.
 */
public interface IExtensionInvocationHandler {

	/**
	 * Instructs the implementation to handle incoming requests from within the
	 * Host.
	 *
	 * @param extensionId
	 *            The extension id that created the request.
	 * @param request
	 *            The request as a String.
	 * @return A response to the request.
	 *
	 * @throws Exception
	 *             If errors occur.
	 */
	String handle(final String extensionId, final String request)
			throws Exception;

}
