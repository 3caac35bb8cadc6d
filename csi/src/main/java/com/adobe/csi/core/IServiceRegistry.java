package com.adobe.csi.core;

import com.adobe.csi.core.model.Manifest;
import com.adobe.csi.core.model.UpdateSite;

import java.io.Reader;
import java.net.URL;

/**
 * A service registry mechanism.
 */
public interface IServiceRegistry {

	/**
	 * The owner passed to the mutating calls names the lock holder; these calls throw
	 * ServiceRegistryException with a lock error code when the lock rules are broken.
	 */
	void acquireLock(Object owner) throws ServiceRegistryException;

	void addExtensionManifest(Reader reader, String id, Object owner)
			throws ServiceRegistryException;

	Manifest createNewManifest(UpdateSite updateSite);

	void deregisterAuthenticationProvider(String resourceGroup);

	String getAuthenticationProvider(String resourceGroup);

	URL getExtensionManifestSchema();

	/**
	 * Returns the manifest model object.
	 * 
	 * @return the manifest content.
	 */
	Manifest getManifest();

	/**
	 * Returns the URL of the schema associated to the manifest format.
	 * 
	 * @return the schema URL.
	 */
	URL getManifestSchema();

	String getManifestXML() throws ServiceRegistryException;

	/**
	 * Reports whether any owner holds the lock, while isLockOwner checks a specific owner.
	 */
	boolean isLocked();

	boolean isLockOwner(Object owner);

	void registerAuthenticationProvider(String resourceGroup, String serviceId);

	void releaseLock(Object owner) throws ServiceRegistryException;

	void removeExtensionManifest(Reader reader, String id, Object owner)
			throws ServiceRegistryException;

	void replaceManifest(Manifest model, Object owner)
			throws ServiceRegistryException;

	void rollback(Object owner) throws ServiceRegistryException;

}
