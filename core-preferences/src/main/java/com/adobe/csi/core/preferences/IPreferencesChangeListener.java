package com.adobe.csi.core.preferences;

/**
 * Used to keep track of changes to preferences.
 */
public interface IPreferencesChangeListener {

    /**
     * Invoked when saved preferences change. Use {@link IPreferences#getBoolean(String)}, {@link IPreferences#getInt(String)} and {@link IPreferences#getString(String)} to retrieve preference settings.
     * 
     * @param preferences
     *            preferences that have changed
     */
    void changed(IPreferences preferences);

}
