/*
 * Copies the default preference values declared by each extension in the registry's manifest into
 * the preference service. This happens once on activation and again on every manifestChanged
 * callback. The component runtime injects both services through the bind methods before activation
 * and clears them on unbind, and storeDefaultPreferences needs both to be set.
 */
package com.adobe.csi.internal.extension.listener;

import com.adobe.csi.core.IServiceRegistry;
import com.adobe.csi.core.IServiceRegistryListener;
import com.adobe.csi.core.logging.Level;
import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.core.model.Extension;
import com.adobe.csi.core.model.Extensions;
import com.adobe.csi.core.model.Manifest;
import com.adobe.csi.core.model.Preference;
import com.adobe.csi.core.model.Preferences;
import com.adobe.csi.preference.IPreferenceService;
import com.adobe.csi.preference.PreferenceServiceException;
import com.adobe.csi.preference.PreferenceType;

import org.osgi.service.component.ComponentContext;

public class DefaultPreferencesServiceRegistryListener implements IServiceRegistryListener {

    private static final Logger LOGGER = Logger
            .getLogger(DefaultPreferencesServiceRegistryListener.class);

    private IPreferenceService preferenceService;

    private IServiceRegistry serviceRegistry;

    public void manifestChanged() {
        storeDefaultPreferences();
    }

    protected void activate(ComponentContext context) throws Exception{
        if(LOGGER.isLogging(Level.INFO)){
            LOGGER.info("Activating IServiceRegistryListener: " + DefaultPreferencesServiceRegistryListener.class);
        }
        storeDefaultPreferences();
    }

    protected void bindPreferenceService(IPreferenceService preferenceService){
        this.preferenceService = preferenceService;
    }

    protected void bindServiceRegistry(IServiceRegistry serviceRegistry){
        this.serviceRegistry = serviceRegistry;
    }

    /**
     * Only logs; the defaults already stored stay in the preference service.
     */
    protected void deactivate(ComponentContext context){
        if(LOGGER.isLogging(Level.INFO)){
            LOGGER.info("Deactivating IServiceRegistryListener: " + DefaultPreferencesServiceRegistryListener.class);
        }
    }

    protected void unbindPreferenceService(IPreferenceService preferenceService){
        this.preferenceService = null;
    }

    protected void unbindServiceRegistry(IServiceRegistry serviceRegistry){
        this.serviceRegistry = null;
    }

    /**
     * The asserts run only when assertions are enabled; otherwise a missing service fails at its
     * first use. Extensions without Preferences are skipped, and a failure storing one preference
     * is logged without stopping the rest.
     */
    private void storeDefaultPreferences() {
        assert serviceRegistry != null : "serviceRegistry == null";
        assert preferenceService != null : "preferenceService == null";

        Manifest manifest = serviceRegistry.getManifest();
        Extensions extensions = manifest.getExtensions();
        for (Extension extension : extensions.getExtensions()) {
            // The extension id is passed as the user argument, so defaults are kept per extension.
            String user = extension.getExtensionId();
            Preferences preferences = extension.getPreferences();
            if (preferences != null) {
                Preference[] prefs = preferences.getPreferences();
                for (Preference preference : prefs) {
                    String key = preference.getKey();
                    // Matches the manifest's type to a PreferenceType by comparing their string
                    // forms; if no constant matches, type stays null and is passed on as null.
                    PreferenceType type = null;
                    for (PreferenceType t : PreferenceType.values()) {
                        if (t.toString().equals(preference.getType().toString())) {
                            type = t;
                            break;
                        }
                    }
                    String value = preference.getValue();
                    try {
                        if(LOGGER.isLogging(Level.INFO)){
                            LOGGER.info("Storing default preference for "  + user + " (" + key + " => "+ value + ")");
                        }
                        preferenceService.storeDefaultPreference(user, key, value, type);
                    } catch (PreferenceServiceException e) {
                        if(LOGGER.isLogging(Level.ERROR)){
                            LOGGER.error("Error while storing default preference", e);
                        }
                    }
                }
            }
        }
    }

}
