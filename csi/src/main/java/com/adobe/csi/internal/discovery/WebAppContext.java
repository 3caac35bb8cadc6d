package com.adobe.csi.internal.discovery;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

/**
 * The HTTP context of the Discovery web application: every request is allowed, and the content
 * types and resources are the HTTP service's defaults.
 * 
 */
public class WebAppContext implements HttpContext {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
        // Always true, so the HTTP service processes every request.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getResource(String name) {
        // Null tells the HTTP service that the named resource does not exist.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMimeType(String name) {
        // Null leaves the choice of MIME type to the HTTP service.
        return null;
    }
}
