package com.adobe.csi.internal.discovery;

import com.adobe.csi.core.IServiceRegistry;
import com.adobe.csi.internal.discovery.servlets.DiscoveryServlet;

import java.util.Hashtable;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.http.HttpService;

/**
 * This is the component for a Web application exposing the Discovery API service via a pre-defined
 * URI.
 * 
 */
public class WebAppComponent {

    /**
     * The OSGi configuration properties for this component.
     */
    private static final String PROP_DISCOVERY_SERVLET_ALIAS =
            "com.adobe.csi.discovery.servlet.alias";

    // The Discovery HTTP servlet context
    private WebAppContext httpContext;

    // The OSGi HTTP service
    private HttpService httpService;

    // The Discovery API service registry
    private IServiceRegistry serviceRegistry;

    /**
     * Gets the Discovery API service registry.
     * 
     * @return the Discovery API service registry
     */
    public IServiceRegistry getServiceRegistry() {
        // Returns null while no registry is bound; callers must check.
        return serviceRegistry;
    }
    
    /**
     * The runtime binds HttpService and the registry before this runs, so httpService is set here.
     */
    protected void activate(ComponentContext context) throws Exception {
        // Build the Discovery HTTP context
        httpContext = new WebAppContext();
        // Publish the Discovery HTTP servlet
        String discoveryAlias =
                (String) context.getProperties().get(PROP_DISCOVERY_SERVLET_ALIAS);
        try {
            // The alias is read from configuration; the same key is read again in deactivate to
            // unregister the same servlet.
            httpService.registerServlet(discoveryAlias, new DiscoveryServlet(this),
                    new Hashtable<String, String>(), httpContext);
        }
        catch (Exception e) {
            // Rethrown unchanged so a registration failure makes activation fail.
            throw e;
        }
    }

    protected void bindHttpService(HttpService httpService) {
        this.httpService = httpService;
    }

    protected void bindServiceRegistry(IServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    protected void deactivate(ComponentContext context) {
        // Dispose the HTTP servlets
        String discoveryAlias =
                (String) context.getProperties().get(PROP_DISCOVERY_SERVLET_ALIAS);
        // Must run before unbindHttpService clears the field, which the component runtime's
        // ordering ensures.
        httpService.unregister(discoveryAlias);
        // Dispose the Discovery HTTP context
        httpContext = null;
    }

    protected void unbindHttpService(HttpService httpService) {
        this.httpService = null;
    }

    /**
     * After this, requests see a null registry and get an error response.
     */
    protected void unbindServiceRegistry(IServiceRegistry serviceRegistry) {
        this.serviceRegistry = null;
    }

}
