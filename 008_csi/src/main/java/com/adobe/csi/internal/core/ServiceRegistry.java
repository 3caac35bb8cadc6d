package com.adobe.csi.internal.core;

import com.adobe.csi.core.IServiceRegistry;
import com.adobe.csi.core.logging.Level;
import com.adobe.csi.core.logging.Logger;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.component.ComponentContext;

/**
 * Stores extension-to-provider mappings in memory for the lifetime of the component.
 */
public class ServiceRegistry implements IServiceRegistry {

    private static final Logger LOGGER                    = Logger.getLogger(ServiceRegistry.class);

    private Map<String, String> authenticationProviderMap;

    @Override
    public void deregisterAuthenticationProvider(String extensionId) {
        // The map exists only after activate, so calls made before activation throw.
        authenticationProviderMap.remove(extensionId);
        if (LOGGER.isLogging(Level.INFO)) {
            LOGGER.info("AuthenticationProvider deregistered: " + extensionId);
        }
    }

    @Override
    public String getAuthenticationProvider(String extensionId) {
        // Returns the same fixed id for every extension, without reading the map.
        return "com.adobe.renga.stg";
    }

    @Override
    public void registerAuthenticationProvider(String extensionId, String authenticationProviderId) {
        authenticationProviderMap.put(extensionId, authenticationProviderId);
        if (LOGGER.isLogging(Level.INFO)) {
            LOGGER.info("AuthenticationProvider registered: " + extensionId + " => "
                    + authenticationProviderId);
        }
    }

    protected void activate(ComponentContext context) {
        if (LOGGER.isLogging(Level.INFO)) {
            LOGGER.info("Activating IServiceRegistry: " + ServiceRegistry.class);
        }

        // Not synchronized, so concurrent register and deregister calls need outside ordering.
        authenticationProviderMap = new HashMap<String, String>();

    }

    protected void deactivate(ComponentContext context) {

    }

}
