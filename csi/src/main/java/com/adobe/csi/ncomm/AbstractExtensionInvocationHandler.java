package com.adobe.csi.ncomm;

import com.adobe.csi.core.IEnvironment;
import com.adobe.csi.core.ILocalizationService;
import com.adobe.csi.core.logging.Level;
import com.adobe.csi.core.logging.Logger;

import java.io.IOException;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.component.ComponentContext;

/**
 * Implements a generic extension invocation handler.
 *
 * Convenience base implementation for an extension invocation handler.
 */
public abstract class AbstractExtensionInvocationHandler implements IExtensionInvocationHandler {

	private static final String CSI_REQUEST_PARSER = "CSI_REQUEST_PARSER";
	private static final String CSI_RESPONSE_BUILDER_FACTORY = "CSI_RESPONSE_BUILDER_FACTORY";

	private static final Logger LOGGER = Logger
			.getLogger(IExtensionInvocationHandler.class);

	private ComponentContext context;
	private Version version;

	protected abstract ICsiResponse doHandle(ICsiRequest request);

	protected abstract ICsiResponse doHandleTechnicalError(Exception exception);

	protected abstract String serializeResponse(ICsiResponse response)
			throws IOException;

	protected abstract ICsiRequest deserializeRequest(String requestAsString)
			throws IOException;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String handle(final String extensionId, final String request)
			throws Exception {
		// Stays null when serialization fails, so the caller gets null rather than an exception
		// for that case.
		String result = null;
		ICsiRequest csiRequest = null;
		ICsiResponse csiResponse = null;
		try {
			// Only IOException is caught; any other exception from parsing or doHandle, or a null
			// result, leaves this method.
			csiRequest = deserializeRequest(request);
			csiRequest.setExtensionId(extensionId);
			csiResponse = doHandle(csiRequest);
			// The return code is set after doHandle, so it overwrites any code the handler put on
			// the response.
			csiResponse.setRC(ICsiResponse.RC_OK);
		} catch (final IOException ex) {
			ex.printStackTrace();
			// csiRequest may be null here if parsing failed, which applyMetaData tolerates by
			// leaving the UID null.
			csiResponse = doHandleTechnicalError(ex);
			csiResponse.setRC(ICsiResponse.RC_ERROR);
		}
		// Runs for both the success and the error path so every response carries UID, version and
		// build number.
		applyMetaData(csiRequest, csiResponse);
		try {
			result = serializeResponse(csiResponse);
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
     * Activates this invocation handler by setting its component context instance.
     *
     * @param context The component context of the current runtime.
	 * @throws Exception If errors occur
	 */
	protected void activate(final ComponentContext context) throws Exception {
		// The level check avoids building the class-name string when INFO is off.
		if (LOGGER.isLogging(Level.INFO)) {
			LOGGER.info("Activating IExtensionInvocationHandler: "
					+ this.getClass().getName());
		}
		this.context = context;
	}

	/**
	 * Applies the meta data such as the UID and the version to the response
	 * object.
	 *
	 * @param request
	 *            The request object.
	 *
	 * @param response
	 *            The response object where the version and uid meta data should
	 *            be set.
	 */
	protected void applyMetaData(final ICsiRequest request,
			final ICsiResponse response) {
		final String uid = request != null ? request.getUID() : null;
		// getVersion returns null when no IEnvironment service is registered; the response then
		// carries no version and no build number.
		final Version version = getVersion();
		// For version 2.1.3 with qualifier "b42" this yields "2.1.3" as the version and "b42" as
		// the build number.
		final String csiVersion = version == null ? null : version.getMajor() + "." + version.getMinor()
				+ "." + version.getMicro();
		final String buildNumber = version == null ? null : version.getQualifier();
		response.setUID(uid);
		response.setVersion(csiVersion);
		response.setBuildNumber(buildNumber);
	}

	/**
     * Deactivates this invocation handler by setting its component context instance to null.
     *
     * @param context The component context of the current runtime.
	 */
	protected void deactivate(final ComponentContext context) {
		if (LOGGER.isLogging(Level.INFO)) {
			LOGGER.info("Dectivating IExtensionInvocationHandler: "
					+ this.getClass().getName());
		}
		this.context = null;
	}

	/**
     * Returns an instance of the {@link ICsiRequestParser} service that has its standard
     * service name.
     *
     * @return An instance of ICsiRequestParser, might be null
	 */
	protected ICsiRequestParser getCSIRequestParser() {
		return getCSIRequestParser(CSI_REQUEST_PARSER);
	}

	/**
     * Returns an instance of the {@link ICsiRequestParser} service that has the specified
     * service name.
     *
     * @param serviceName The name of the service to search for
     *
     * @return An instance of ICsiRequestParser, might be null
	 */
	protected ICsiRequestParser getCSIRequestParser(final String serviceName) {
		// Requires activate to have run; context is null before activation and after deactivate.
		return (ICsiRequestParser) context.locateService(serviceName);
	}

	/**
	 * Returns an instance of an ICsiResponseBuilder to build the CSI response
	 * object tree in memory.
	 *
	 * @return An instance of ICsiResponseBuilder.
	 */
	protected ICsiResponseBuilder getCSIResponseBuilder() {
		return getCSIResponseBuilder(CSI_RESPONSE_BUILDER_FACTORY);
	}

	/**
	 * Returns an instance of an ICsiResponseBuilder to build the CSI response
	 * object tree in memory.
	 *
	 * @param serviceName
	 *            The CSI response builder service name. This parameter is
	 *            required since there can be more than one service implementing
	 *            the ICsiResponseBuilderFactory interface.
	 *
	 * @return An instance of ICsiResponseBuilder.
	 */
	protected ICsiResponseBuilder getCSIResponseBuilder(
			final String serviceName) {
		final ICsiResponseBuilderFactory csiResponseBuilderFactory = (ICsiResponseBuilderFactory) context
				.locateService(serviceName);
		// A new builder comes from the factory on each call, so builders are not shared between
		// responses.
		return csiResponseBuilderFactory.getNewInstance();
	}

	/**
     * Returns an instance of an IEnvironment. The environment will be looked up as
     * a service using the component context.
     *
     *@return The environment service, or null if none is registered.
     */
	protected IEnvironment getEnvironment() {
		IEnvironment environment = null;
		try {
			// A null filter matches every service registered under the interface name.
			final ServiceReference[] serviceReferences = context
					.getBundleContext().getAllServiceReferences(
							IEnvironment.class.getName(), null);
			// When several environments are registered, only the first reference returned is used.
			if (serviceReferences != null && serviceReferences.length > 0) {
				environment = (IEnvironment) context.getBundleContext()
						.getService(serviceReferences[0]);
			}
		} catch (final InvalidSyntaxException ex) {
			ex.printStackTrace();
		}
		return environment;
	}

	/**
     * Returns an instance of the Localization service. The localization service will be looked up as
     * a service using the component context.
     *
     *@return The Localization Service, or null if none is registered.
     */
	protected ILocalizationService getLocalizationService() {
		ILocalizationService localizationService = null;

		try {
			final ServiceReference[] serviceReferences = context
					.getBundleContext().getAllServiceReferences(
							ILocalizationService.class.getName(), null);
			if (serviceReferences != null && serviceReferences.length > 0) {
				localizationService = (ILocalizationService) context
						.getBundleContext().getService(serviceReferences[0]);
			}
		} catch (final InvalidSyntaxException ex) {
			ex.printStackTrace();
		}
		return localizationService;
	}

	/**
	 * Returns the version of the framework.
	 *
	 * @return The current (CSI) framework version.
	 */
	protected Version getVersion() {
		// The version is cached after the first successful lookup; while no environment exists the
		// lookup repeats on every call.
		if (version == null) {
			final IEnvironment environment = getEnvironment();
			if (environment != null) {
				version = environment.getVersion();
			}
		}
		return version;
	}

}
