package com.adobe.csi.internal.discovery.servlets;

import com.adobe.csi.core.IServiceRegistry;
import com.adobe.csi.core.ServiceRegistryException;
import com.adobe.csi.internal.discovery.WebAppComponent;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet serves the Discovery XML. The Discovery XML is rendered from the data currently
 * stored in the Discovery API service registry.
 * 
 */
public class DiscoveryServlet extends HttpServlet {

    private static final long serialVersionUID = -4102697106252941744L;

    /**
     * The registry is fetched from the component on each request, so binding changes take effect
     * without re-creating the servlet.
     */
    private final WebAppComponent webAppComponent;
    
    /**
     * Constructs a DiscoveryServlet
     * @param webAppComponent the hosting {@link WebAppComponent}
     */
    public DiscoveryServlet(WebAppComponent webAppComponent) {
        this.webAppComponent = webAppComponent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // Get the service registry
        IServiceRegistry serviceRegistry = webAppComponent.getServiceRegistry();
        // The registry can be unbound while the servlet is still registered, so null is answered
        // with HTTP 500 instead of failing.
        if (serviceRegistry != null) {
            try {
                // Get the Discovery manifest XML
                String manifest = serviceRegistry.getManifestXML();
                // Encoding and content type are set before getWriter so the writer uses UTF-8.
                resp.setCharacterEncoding("UTF-8");
                resp.setContentType("text/xml");
                resp.getWriter().write(manifest);
            }
            catch (ServiceRegistryException e) {
                // Registry failures map to HTTP 500 carrying the exception message.
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }
        else {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "ServiceRegistry is unavailable");
        }
    }

}
