package com.adobe.csi.utils;

import com.adobe.csi.core.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Low weight approach to register the {@link PerformanceMonitor} with the appropriate
 * {@link IPerformanceHandler} service.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {
	
	/**
	 * Stays at class level so the tracker callbacks can log when one handler reference replaces
	 * another.
	 */
	private static final Logger LOGGER = Logger.getLogger(Activator.class);

	private BundleContext bundleContext;
	private ServiceTracker performanceHandlerServiceTracker;
	private ServiceReference performanceHandlerServiceReference;

	@Override
	public void start(BundleContext context) throws Exception {
		//try to register the performance handler at start if the service already exists
        performanceHandlerServiceReference = context.getServiceReference(IPerformanceHandler.class.getName());
        if (performanceHandlerServiceReference == null) {
        	//use the service tracker to get notified about the service if it's being created
        	bundleContext = context;
        	// Passing this as the customizer routes add and remove events to addingService and
        	// removedService below, so the monitor is wired on a handler's arrival rather than
        	// only at start.
        	performanceHandlerServiceTracker = new ServiceTracker(context, IPerformanceHandler.class.getName(), this);
        	performanceHandlerServiceTracker.open();
        } else {
        	// Only the reference found at start is used here; a handler registered later is not
        	// seen, because no tracker is opened on this path.
        	IPerformanceHandler handler = (IPerformanceHandler) context.getService(performanceHandlerServiceReference);
        	PerformanceMonitor.getInstance().setPerformanceHandler(handler);
        }
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		//unregister the handler from the monitor
		if (performanceHandlerServiceReference != null) {
        	// getService is called again only to look up the instance to unset, so the monitor
        	// drops the same object it was given.
        	IPerformanceHandler handler = (IPerformanceHandler) context.getService(performanceHandlerServiceReference);
        	PerformanceMonitor.getInstance().unsetPerformanceHandler(handler);
        	// Releases this lookup, and the one made at start when no tracker holds the service.
        	context.ungetService(performanceHandlerServiceReference);
        	if (performanceHandlerServiceTracker == null) {
        		context.ungetService(performanceHandlerServiceReference);
        	}
		}
		
		//close the service tracker and unregister
		if (performanceHandlerServiceTracker != null) {
			// Removing the tracked reference before close makes removedService run once while
			// bundleContext is still set.
			performanceHandlerServiceTracker.remove(performanceHandlerServiceReference);
			performanceHandlerServiceTracker.close();
		}
		
		// All fields are cleared so a later start begins from scratch and stop does not act on
		// stale references.
		performanceHandlerServiceTracker = null;
		performanceHandlerServiceReference = null;
		bundleContext = null;
	}

	/* 
	 * ServiceTrackerCustomizer
	 */
	
	@Override
	public Object addingService(ServiceReference reference) {
		// Only one handler is kept; a second matching service replaces the first in the monitor,
		// and a warning is logged.
		if (performanceHandlerServiceReference != null) {
			LOGGER.warn("Overriding service reference " + performanceHandlerServiceReference + " with " + reference);
		}
		performanceHandlerServiceReference = reference;
        IPerformanceHandler handler = (IPerformanceHandler) bundleContext.getService(performanceHandlerServiceReference);
        PerformanceMonitor.getInstance().setPerformanceHandler(handler);
        // The returned object is what the tracker hands back to removedService, where it is cast
        // and unset.
        return handler;
	}

	@Override
	public void modifiedService(ServiceReference reference, Object service) {
		//nothing to do here intentionally
	}

	@Override
	public void removedService(ServiceReference reference, Object service) {
		IPerformanceHandler handler = (IPerformanceHandler) service;
		//unregister the handler
		PerformanceMonitor.getInstance().unsetPerformanceHandler(handler);
		//and cleanup, releasing the service got in addingService
		bundleContext.ungetService(reference);
		performanceHandlerServiceReference = null;
	}
	
}
