/*
 * Routes a native-communication request to an extension invocation handler chosen by the request's
 * "csi.function" parameter. The request's "csi.request" string and "csi.serviceId" pass through
 * unchanged, and the handler's string comes back as the "response" result. Service references are
 * added and removed by the two callbacks, keyed by their "csi.function" property. The component
 * context set in activate is needed to turn a reference into a handler at call time. A missing
 * function name, an unknown function or any thrown exception fails the request.
 */
package com.adobe.csi.internal.ncomm;

import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.ncomm.IExtensionInvocationHandler;
import com.adobe.csi.ncomm.IRequestHandler;
import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.host.IRequest;
import com.adobe.versioncue.nativecomm.msg.NCMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * This handler makes functions provided by components invokable through a
 * single interface.
 * 
 * The handler just forwards the request to the function it should call. This
 * decouples consumer from the provider implementation without interfering the
 * content of the request.
 */
public class InvokeHandler implements IRequestHandler {

	private static final String EXT_REQ_HANDLER = "EXTENSION_REQUEST_HANDLER";

	private static final Logger LOGGER = Logger.getLogger(InvokeHandler.class);

	/**
	 * A concurrent map lets registrations change while requests read it; a second registration
	 * under the same function name replaces the first.
	 */
	private Map<String, ServiceReference> invocationHandlerMap = new ConcurrentHashMap<String, ServiceReference>();

	/**
	 * Set by activate and cleared by deactivate; if a request arrives while it is null, the
	 * exception is caught below and the request is failed.
	 */
	private ComponentContext context;

	public void handle(final IRequest request) throws NativeCommException {
		try {
			final NCMap params = request.params();

			// Errors are logged and fail the request.
			final String functionName = params.getString("csi.function");
			// Each failure branch returns right after fail, so the request gets no further
			// processing.
			if (functionName == null) {
				LOGGER.error("missing parameter 'csi.function'");
				request.fail("ncomm.error", "missing parameter 'csi.function'");
				return;
			} else {
				final ServiceReference reference = invocationHandlerMap.get(functionName);
				if (reference == null) {
					LOGGER.error("unknown csi-function: " + functionName);
					request.fail("ncomm.noHandler", "unknown csi-function: " + functionName);
					return;
				} else {
					// If locateService yields null, the request neither fails nor gets a
					// "response" result.
					final IExtensionInvocationHandler handler = (IExtensionInvocationHandler) context.locateService(
							EXT_REQ_HANDLER, reference);

					if (handler != null) {
						String req = params.getString("csi.request");
						final String extensionId = params.getString("csi.serviceId");
						String rsp = handler.handle(extensionId, req);
						// A null answer from the handler leaves the results untouched, so the
						// caller sees no "response" key.
						if (rsp != null) {
							final NCMap results = request.results();
							results.put("response", rsp);
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Caught exception.", e);
			// String.valueOf turns a null exception message into the text "null" rather than
			// passing null to fail.
			request.fail("ncomm.error", String.valueOf(e.getMessage()));
		}
	}

	protected void activate(final ComponentContext context) {
		this.context = context;
	}

	protected void deactivate(final ComponentContext context) {
		this.context = null;
	}

	protected void addExtensionInvocationHandler(final ServiceReference serviceReference) {
		// References without a "csi.function" property are ignored.
		final String function = (String) serviceReference.getProperty("csi.function");

		if (function != null) {
			invocationHandlerMap.put(function, serviceReference);
			LOGGER.info("Added ServiceReference for: " + function);
		}
	}

	protected void removeExtensionInvocationHandler(final ServiceReference serviceReference) {
		// Removal goes by function name alone, not by the reference itself.
		final String function = (String) serviceReference.getProperty("csi.function");
		if (function != null) {
			invocationHandlerMap.remove(function);
			LOGGER.info("Removed ServiceReference for: " + function);
		}
	}
}
