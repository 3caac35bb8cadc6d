package com.adobe.csi.ncomm;

import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.host.IRequest;

/**
 * Represents an interface that handles requests.
 */

public interface IRequestHandler {

	/**
	 * The key corresponding to the method being invoked (e.g eventlog)
	 */
	final String METHOD_KEY = "nativecomm.method";

	/**
	 * Instructs the implementation to handle incoming requests from the
	 * extension.
	 *
	 * @param request
	 *            The {@link IRequest} used to obtain information about the
	 *            request, to respond to it and to obtain parameters of the
	 *            incoming request when present.
	 *
	 * @throws NativeCommException
	 *             If errors occur.
	 */
	void handle(IRequest request) throws NativeCommException;

}
