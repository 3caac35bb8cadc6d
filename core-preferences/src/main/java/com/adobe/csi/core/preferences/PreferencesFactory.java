/*
 * Static holder for one IFactory that createPreferences delegates to; setFactory must be called
 * with a non-null factory first, or createPreferences throws NullPointerException.
 */
package com.adobe.csi.core.preferences;

public class PreferencesFactory {

    public interface IFactory {
        IPreferences createPreferences() throws PreferencesException;
    }

    public static void setFactory(final IFactory factory) {
        PreferencesFactory.factory = factory;
    }

    public static IPreferences createPreferences() throws PreferencesException {
        return factory.createPreferences();
    }

    private static IFactory factory;

}
