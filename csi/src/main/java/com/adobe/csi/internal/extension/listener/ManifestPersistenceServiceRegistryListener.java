/*
 * Saves the service registry's manifest through the persistence service whenever it differs from
 * the one last persisted. The check runs once on activation and again on each manifestChanged
 * callback. Both services arrive through the bind methods and are cleared on unbind, and
 * manifestChanged uses both.
 */
package com.adobe.csi.internal.extension.listener;

import com.adobe.csi.core.IManifestPersistenceService;
import com.adobe.csi.core.IServiceRegistry;
import com.adobe.csi.core.IServiceRegistryListener;
import com.adobe.csi.core.logging.Level;
import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.core.model.Manifest;

import org.osgi.service.component.ComponentContext;

public class ManifestPersistenceServiceRegistryListener implements IServiceRegistryListener {

    static final Logger LOGGER = Logger
            .getLogger(ManifestPersistenceServiceRegistryListener.class);

    private IManifestPersistenceService manifestPersistenceService;

    private IServiceRegistry serviceRegistry;

    /**
     * Compares using Manifest.equals, so an unchanged manifest causes no save; under the equals
     * contract, a null result from loadManifest compares unequal and leads to a save.
     */
    public void manifestChanged() {
        Manifest manifest = serviceRegistry.getManifest();
        Manifest oldManifest = manifestPersistenceService.loadManifest();
        if(!manifest.equals(oldManifest)){
            manifestPersistenceService.saveManifest(manifest);
        }
    }

    protected void activate(ComponentContext context) throws Exception{
        if(LOGGER.isLogging(Level.INFO)){
            LOGGER.info("Activating IServiceRegistryListener: " + ManifestPersistenceServiceRegistryListener.class);
        }
        // Activation runs the same comparison, so a registry manifest that differs from the stored
        // one is saved at once rather than on the next change.
        manifestChanged();
    }

    protected void bindManifestPersistenceService(IManifestPersistenceService manifestPersistenceService){
        this.manifestPersistenceService = manifestPersistenceService;
    }

    protected void bindServiceRegistry(IServiceRegistry serviceRegistry){
        this.serviceRegistry = serviceRegistry;
    }

    protected void deactivate(ComponentContext context){
        if(LOGGER.isLogging(Level.INFO)){
            LOGGER.info("Deactivating IServiceRegistryListener: " + ManifestPersistenceServiceRegistryListener.class);
        }
    }

    protected void unbindManifestPersistenceService(IManifestPersistenceService manifestPersistenceService){
        this.manifestPersistenceService = null;
    }

    protected void unbindServiceRegistry(IServiceRegistry serviceRegistry){
        this.serviceRegistry = null;
    }

}
