/*
 * Keeps preference values in one in-memory map keyed by name. Each typed setter stores its value,
 * and each typed getter casts the stored object back, falling back to false, 0, an empty list or
 * an empty string when the name is absent.
 */
package com.adobe.csi.internal.core.preferences;

import com.adobe.csi.core.preferences.IPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Preferences implements IPreferences {

    @Override
    public boolean getBoolean(final String name) {
        // A value stored under this name by another setter, such as setValue(name, 5), makes this
        // cast throw ClassCastException; the same holds for the other getters.
        Boolean result = (Boolean) values.get(name);
        return result != null ? result.booleanValue() : false;
    }

    @Override
    public int getInt(final String name) {
        Integer result = (Integer) values.get(name);
        return result != null ? result.intValue() : 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<? extends Object> getList(final String name) {
        List<? extends Object> result = (List<? extends Object>) values.get(name);
        // The stored list itself is returned, as put by setValue, so changes the caller makes to
        // it show in later reads.
        return result != null ? result : Collections.emptyList();
    }

    @Override
    public String getString(final String name) {
        String result = (String) values.get(name);
        return result != null ? result : "";
    }

    @Override
    public void setValue(final String name, final String value) {
        values.put(name, value);
    }

    @Override
    public void setValue(final String name, final int value) {
        // Boxed so the int can sit in the Object map; getInt unboxes it again.
        values.put(name, Integer.valueOf(value));
    }

    @Override
    public void setValue(final String name, final boolean value) {
        values.put(name, Boolean.valueOf(value));
    }

    @Override
    public void setValue(final String name, final List<? extends Object> value) {
        values.put(name, value);
    }

    @Override
    public void setDefault(String name, String value) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public void setDefault(String name, int value) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public void setDefault(String name, boolean value) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public void setDefault(String name, List<? extends Object> value) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * One map for all types, so a later setter of any type replaces an earlier value under the
     * same name.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

}
