package com.adobe.csi.core.preferences;

/**
 * Reads and writes the stored preferences and notifies listeners registered per preference name
 * after a successful save.
 */
public interface IPreferencesService {

    /**
     * Returns the preferences that are currently stored in the datastore
     * 
     * @return preferences stored in the datastore
     * @throws PreferencesException
     *             error occurs while this method executes
     */
    IPreferences getPreferences() throws PreferencesException;

    /**
     * Stores the preferences in the datastore
     * 
     * @param preferences
     *            preferences that will be stored in the datastore
     * @throws PreferencesException
     *             error occurs while this method executes
     */
    void savePreferences(IPreferences preferences) throws PreferencesException;

    /**
     * Sets the specified preferences change listener.
     *
     * @param preference
     *            name of the preference that is tracked
     * @param listener
     *            listener which will be notified when the underlying preference settings change
     */
    void addPreferencesChangeListener(String preference, IPreferencesChangeListener listener);

    /**
     * Removes the specified preferences change listener.
     *
     * @param preference
     *            the preference provided when calling {@link #addPreferencesChangeListener(String, IPreferencesChangeListener)}
     * @param listener
     *            the listener to remove
     */
    void removePreferencesChangeListener(String preference, IPreferencesChangeListener listener);

}
