/*
 * IFactory implementation that PreferencesService registers on activation; each call returns a
 * new, empty map-backed Preferences.
 */
package com.adobe.csi.internal.core.preferences;

import com.adobe.csi.core.preferences.IPreferences;
import com.adobe.csi.core.preferences.PreferencesException;

public class PreferencesFactory implements com.adobe.csi.core.preferences.PreferencesFactory.IFactory {

    @Override
    public IPreferences createPreferences() throws PreferencesException {
        return new Preferences();
    }

}
