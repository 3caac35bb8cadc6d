package com.adobe.csi.core;

/**
 * Maps extension ids to the ids of their authentication providers.
 */
public interface IServiceRegistry {

    public void deregisterAuthenticationProvider(String extensionId);

    public String getAuthenticationProvider(String extensionId);

    public void registerAuthenticationProvider(String extensionId,
            String authenticationProviderId);

}
