package com.adobe.drive.data.persistence.internal;

import com.adobe.drive.data.persistence.api.IPersistenceService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Stand-in for the missing persistence library: registers the in-memory persistence service.
 */
public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		context.registerService(IPersistenceService.class, new InMemoryPersistenceService(), null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}
}
