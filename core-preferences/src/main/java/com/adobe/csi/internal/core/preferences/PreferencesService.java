/*
 * Bridges the OSGi system preferences to the IPreferences API. getPreferences seeds the store from
 * the component's configuration properties when the store holds no keys. It then copies the four
 * known settings into a fresh object and wraps it so that the names set on it are recorded.
 * savePreferences writes those four settings back and flushes. Then, for a wrapped object only, it
 * notifies the listeners registered for each recorded name with a read-only view. activate must
 * run first, since it creates the listener map, registers the factory that getPreferences uses and
 * captures the defaults; setPreferencesService must also have bound the OSGi service.
 */
package com.adobe.csi.internal.core.preferences;

import com.adobe.csi.core.preferences.ErrorCodeEnum;
import com.adobe.csi.core.preferences.IPreferences;
import com.adobe.csi.core.preferences.IPreferencesChangeListener;
import com.adobe.csi.core.preferences.IPreferencesService;
import com.adobe.csi.core.preferences.PreferencesException;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.prefs.BackingStoreException;

public class PreferencesService implements IPreferencesService {

    @Override
    public IPreferences getPreferences() throws PreferencesException {
        // With no OSGi service bound, osgiPreferencesService is null and this line throws
        // NullPointerException.
        org.osgi.service.prefs.Preferences osgiPreferences = osgiPreferencesService.getSystemPreferences();
        try {
            // An empty node is taken as never written, so the configured defaults are stored once;
            // a node with even one key is left as it is, and any missing key falls back to its
            // default when read.
            if (osgiPreferences.keys().length == 0) {
                initializePreferences(osgiPreferences);
            }
        } catch (BackingStoreException e) {
            // Only a keys() failure lands here; PreferencesException from initializePreferences
            // passes through with its own code.
            throw new PreferencesException(ErrorCodeEnum.RETRIEVE_PREFS_FAILED, e.getMessage());
        }
        // The wrapper records each name set on the returned object, and savePreferences uses those
        // names to choose listeners, so callers must pass this same object back for notifications
        // to happen.
        return new PreferencesChangeTracker(getPreferences(osgiPreferences));
    }

    @Override
    public void savePreferences(final IPreferences preferences) throws PreferencesException {
        org.osgi.service.prefs.Preferences osgiPreferences = osgiPreferencesService.getSystemPreferences();
        // No seeding happens on save; the four values are written straight over the stored ones.
        savePreferences(osgiPreferences, preferences);
    }

    protected void activate(final ComponentContext context) {
        // A fresh map on each activation, so listeners added before an earlier deactivation are
        // dropped; before the first activation the map is null, and add and remove calls do
        // nothing.
        listeners = new HashMap<String, List<IPreferencesChangeListener>>();
        // getPreferences creates its result through this factory, so it must be registered before
        // any getPreferences call.
        com.adobe.csi.core.preferences.PreferencesFactory.setFactory(new PreferencesFactory());

        // The configuration properties supply the defaults read by initializePreferences and
        // getPreferences; each is read as a String, and CACHE_SIZE must parse as an int.
        this.defaultPreferences = (Dictionary) context.getProperties();
    }

    protected void deactivate(final ComponentContext context) {
        // After this, getPreferences cannot run until activate restores the defaults and the
        // factory; the listener map keeps its entries until the next activate.
        this.defaultPreferences = null;
        com.adobe.csi.core.preferences.PreferencesFactory.setFactory(null);
    }

    @Override
    public synchronized void addPreferencesChangeListener(final String name, final IPreferencesChangeListener changeListener) {
        if (listeners != null) {
            // Listeners are grouped by preference name, and the list for a name is created on
            // first use.
            List<IPreferencesChangeListener> listenerByName = listeners.get(name);
            if (listenerByName == null) {
                listenerByName = new ArrayList<IPreferencesChangeListener>(2);
                listeners.put(name, listenerByName);
            }
            // Duplicates are not checked: a listener added twice is called twice for each change
            // to that name and needs two removals.
            listenerByName.add(changeListener);
        }
    }

    @Override
    public synchronized void removePreferencesChangeListener(final String name, final IPreferencesChangeListener changeListener) {
        if (listeners != null) {
            List<IPreferencesChangeListener> listenerByName = listeners.get(name);
            if (listenerByName != null) {
                // Only the first equal entry is removed, and a list left empty stays in the map.
                for (int i = 0; i < listenerByName.size(); i++) {
                    if (Objects.equals(listenerByName.get(i), changeListener)) {
                        listenerByName.remove(i);
                        return;
                    }
                }
            }
        }
    }

    public void setPreferencesService(org.osgi.service.prefs.PreferencesService osgiPreferencesService) {
        // A service bound while another is held is ignored, so the first bound service stays until
        // it is unbound.
        if (this.osgiPreferencesService == null) {
            this.osgiPreferencesService = osgiPreferencesService;
        }
    }

    public void unsetPreferencesService(org.osgi.service.prefs.PreferencesService osgiPreferencesService) {
        // Reference comparison: unbinding any service other than the held one leaves the field
        // unchanged.
        if (this.osgiPreferencesService == osgiPreferencesService) {
            this.osgiPreferencesService = null;
        }
    }

    /**
     * Copies the four configured defaults into the store and flushes them; a bad CACHE_SIZE stops
     * the method before flush is reached.
     */
    private void initializePreferences(final org.osgi.service.prefs.Preferences osgiPreferences) throws PreferencesException {
        try {
            osgiPreferences.put(IPreferences.CACHE_LOCATION, defaultPreferences.get(IPreferences.CACHE_LOCATION));
            // Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric
            // value such as "abc", and both are reported as INVALID_PARAMETER.
            osgiPreferences.putInt(IPreferences.CACHE_SIZE, Integer.parseInt(defaultPreferences.get(IPreferences.CACHE_SIZE)));
            osgiPreferences.put(IPreferences.LOG_LEVEL, defaultPreferences.get(IPreferences.LOG_LEVEL));
            osgiPreferences.put(IPreferences.LOG_LOCATION, defaultPreferences.get(IPreferences.LOG_LOCATION));
            osgiPreferences.flush();
        } catch (NumberFormatException e) {
            throw new PreferencesException(ErrorCodeEnum.INVALID_PARAMETER, e.getMessage(), e);
        } catch (BackingStoreException e) {
            throw new PreferencesException(ErrorCodeEnum.STORE_PREFS_FAILED, e.getMessage(), e);
        }
    }

    private IPreferences getPreferences(final org.osgi.service.prefs.Preferences osgiPreferences) throws PreferencesException {
        // Checked only when the JVM runs with assertions enabled.
        assert osgiPreferences != null : "osgiPreferences != null";

        // Goes through the static factory, so this depends on activate having registered the
        // internal one, which returns a new Preferences each call.
        IPreferences preferences = com.adobe.csi.core.preferences.PreferencesFactory.createPreferences();
        try {
            // A stored value wins over its configured default: a stored cache_size of 500 is
            // returned even if the configuration says 100.
            preferences.setValue(IPreferences.CACHE_LOCATION,
                    osgiPreferences.get(IPreferences.CACHE_LOCATION, defaultPreferences.get(IPreferences.CACHE_LOCATION)));
            // The CACHE_SIZE default is parsed even when a stored value exists, so a non-numeric
            // configured size makes every read fail with INVALID_PARAMETER.
            preferences.setValue(IPreferences.CACHE_SIZE,
                    osgiPreferences.getInt(IPreferences.CACHE_SIZE, Integer.parseInt(defaultPreferences.get(IPreferences.CACHE_SIZE))));
            preferences.setValue(IPreferences.LOG_LEVEL, osgiPreferences.get(IPreferences.LOG_LEVEL, defaultPreferences.get(IPreferences.LOG_LEVEL)));
            preferences.setValue(IPreferences.LOG_LOCATION,
                    osgiPreferences.get(IPreferences.LOG_LOCATION, defaultPreferences.get(IPreferences.LOG_LOCATION)));
        } catch (NumberFormatException e) {
            throw new PreferencesException(ErrorCodeEnum.INVALID_PARAMETER, e.getMessage(), e);
        }
        return preferences;
    }

    private void savePreferences(final org.osgi.service.prefs.Preferences osgiPreferences, final IPreferences preferences) throws PreferencesException {

        // Values come through the typed getters, so with a plain Preferences a setting never set
        // on it writes an empty string or 0 rather than keeping the stored value.
        osgiPreferences.put(IPreferences.CACHE_LOCATION, preferences.getString(IPreferences.CACHE_LOCATION));
        osgiPreferences.putInt(IPreferences.CACHE_SIZE, preferences.getInt(IPreferences.CACHE_SIZE));
        osgiPreferences.put(IPreferences.LOG_LEVEL, preferences.getString(IPreferences.LOG_LEVEL));
        osgiPreferences.put(IPreferences.LOG_LOCATION, preferences.getString(IPreferences.LOG_LOCATION));

        try {
            // The store is flushed before listeners run, so a listener that reads the store sees
            // the new values; if the flush fails, no listener is called.
            osgiPreferences.flush();
        } catch (BackingStoreException e) {
            throw new PreferencesException(ErrorCodeEnum.STORE_PREFS_FAILED, e.getMessage(), e);
        }

        notifyChanges(preferences);
    }

    /**
     * Listeners run while this object's lock is held, so add and remove calls from other threads
     * wait until all of them return.
     */
    private synchronized void notifyChanges(IPreferences preferences) {
        // Only objects returned by getPreferences are tracked wrappers; any other IPreferences is
        // saved without notifying anyone.
        if (listeners != null && preferences instanceof PreferencesChangeTracker) {
            // Names come in HashSet order, so the order of notification across names is not fixed,
            // and a listener registered under two set names is called once for each.
            String[] names = ((PreferencesChangeTracker) preferences).getTrackedNames();
            // Listeners get a read-only view, so they cannot change values through the object they
            // are handed.
            preferences = new ImmutablePreferences(preferences);
            for (String name : names) {
                List<IPreferencesChangeListener> listenerByName = listeners.get(name);
                if (listenerByName != null) {
                    // A copy is walked, so a listener may add or remove listeners while called.
                    for (IPreferencesChangeListener listener : new ArrayList<IPreferencesChangeListener>(listenerByName)) {
                        listener.changed(preferences);
                    }
                }

            }
        }
    }

    /**
     * Forwards every call to the wrapped object and records a name only after the delegate's
     * setter returns, so a setter that throws leaves its name unrecorded.
     */
    private class PreferencesChangeTracker implements IPreferences {

        public PreferencesChangeTracker(IPreferences delegate) {
            this.delegate = delegate;
            // A set, so setting one name several times still notifies that name's listeners once
            // per save.
            names = new HashSet<String>();
        }

        public String[] getTrackedNames() {
            // A snapshot of the names; the set itself is never cleared, so saving the same object
            // again notifies for every name ever set on it.
            return names.toArray(new String[0]);
        }

        @Override
        public boolean getBoolean(final String name) {
            return delegate.getBoolean(name);
        }

        @Override
        public int getInt(final String name) {
            return delegate.getInt(name);
        }

        @Override
        public List<? extends Object> getList(final String name) {
            return delegate.getList(name);
        }

        @Override
        public String getString(final String name) {
            return delegate.getString(name);
        }

        @Override
        public void setDefault(final String name, final boolean value) {
            delegate.setDefault(name, value);
            names.add(name);
        }

        @Override
        public void setDefault(final String name, final int value) {
            delegate.setDefault(name, value);
            names.add(name);
        }

        @Override
        public void setDefault(String name, List<? extends Object> value) {
            delegate.setDefault(name, value);
            names.add(name);
        }

        @Override
        public void setDefault(final String name, final String value) {
            delegate.setDefault(name, value);
            names.add(name);
        }

        @Override
        public void setValue(final String name, final boolean value) {
            delegate.setValue(name, value);
            names.add(name);
        }

        @Override
        public void setValue(final String name, final int value) {
            delegate.setValue(name, value);
            names.add(name);
        }

        @Override
        public void setValue(final String name, final List<? extends Object> value) {
            delegate.setValue(name, value);
            names.add(name);
        }

        @Override
        public void setValue(final String name, final String value) {
            delegate.setValue(name, value);
            names.add(name);
        }

        private IPreferences delegate;
        private Set<String> names;
    }

    /**
     * Read-only view handed to listeners: getters forward to the wrapped object, and every setter
     * throws UnsupportedOperationException.
     */
    private class ImmutablePreferences implements IPreferences {

        public ImmutablePreferences(IPreferences delegate) {
            // Wraps rather than copies, so changes made later through the tracker show in this
            // view.
            this.delegate = delegate;
        }

        @Override
        public boolean getBoolean(final String name) {
            return delegate.getBoolean(name);
        }

        @Override
        public int getInt(final String name) {
            return delegate.getInt(name);
        }

        @Override
        public List<? extends Object> getList(final String name) {
            return delegate.getList(name);
        }

        @Override
        public String getString(final String name) {
            return delegate.getString(name);
        }

        @Override
        public void setDefault(final String name, final boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setDefault(final String name, final int value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setDefault(String name, List<? extends Object> value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setDefault(final String name, final String value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setValue(final String name, final boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setValue(final String name, final int value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setValue(final String name, final List<? extends Object> value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setValue(final String name, final String value) {
            throw new UnsupportedOperationException();
        }

        private IPreferences delegate;
    }

    /**
     * Configuration properties captured by activate; null before activation and after deactivate.
     */
    private Dictionary<String, String> defaultPreferences;
    private org.osgi.service.prefs.PreferencesService osgiPreferencesService;
    /**
     * Package-private and null until activate; read and changed only inside the synchronized add,
     * remove and notify methods.
     */
    Map<String, List<IPreferencesChangeListener>> listeners;
}
