package com.adobe.csi.internal.ncomm;

import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.ncomm.IRequestHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * This is the registry for handling of requests to check if handlers are
 * available to execute the request
 */
public class HandlerRegistry {
  private static final Logger LOG = Logger.getLogger(HandlerRegistry.class);

  /**
   * Lets the static getHandler reach the currently active component; it is null before activation
   * and after deactivation.
   */
  private static final AtomicReference<HandlerRegistry> INSTANCE = new AtomicReference<HandlerRegistry>();
  private final Map<String, IRequestHandler> handlers = new ConcurrentHashMap<String, IRequestHandler>();
  private final Map<String, ServiceReference> references = new ConcurrentHashMap<String, ServiceReference>();
  private ComponentContext context;

  /**
   * Static get method to retrive the desired handler. If an handler is available
   * for the given method, it is put into an internal cache for faster
   * utilization.
   * 
   * @param method
   *          Request method to find an appropriate handler
   * @return The according IRequestHandler, null if not appropriate handler was
   *         found.
   */
  public static IRequestHandler getHandler(final String method) {
    // Returns null instead of failing while the component is inactive.
    final HandlerRegistry registry = INSTANCE.get();
    if (registry != null) {
      return registry.internalGet(method);
    }
    return null;
  }

  protected void activate(final ComponentContext context) {
    this.context = context;
    // Published only after the context is set, so internalGet never sees a null context from this
    // instance.
    INSTANCE.set(this);
  }

  protected void deactivate(final ComponentContext context) {
    INSTANCE.set(null);
    this.context = null;
  }

  /**
   * This adds potential NCommRequestHandler. It stores the service reference
   * under its method for later lookup of the handler.
   * 
   * @param reference
   *          of the new IRequestHandler
   */
  protected void addRequestHandler(final ServiceReference reference) {
    // The property must be present; a handler registered without nativecomm.method causes a
    // NullPointerException here.
    references.put(reference.getProperty("nativecomm.method").toString(),
        reference);
  }

  protected void removeRequestHandler(final ServiceReference reference) {
    final String method = reference.getProperty("nativecomm.method").toString();
    references.remove(method);
    // The cached handler is dropped too, so a later lookup does not return a service that has gone
    // away.
    handlers.remove(method);
  }

  private IRequestHandler internalGet(final String method) {
    IRequestHandler handler = handlers.get(method);
    if (handler != null) {
      return handler;
    }
    final ServiceReference reference = references.get(method);
    if (reference == null) {
      return null;
    }
    // The service is resolved lazily on first use; two threads may both resolve it, and the last
    // put wins, which is harmless.
    handler = (IRequestHandler) context.locateService(
        IRequestHandler.class.getSimpleName(), reference);
    // A null from locateService would throw here, since ConcurrentHashMap rejects null values.
    handlers.put(method, handler);
    return handler;
  }
}
