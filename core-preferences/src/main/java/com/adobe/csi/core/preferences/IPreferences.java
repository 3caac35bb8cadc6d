package com.adobe.csi.core.preferences;

import java.util.List;

/**
 * Represents preference settings. Supports int, String, boolean and list values.
 */
public interface IPreferences {

    /** The location where the cache should be created */
    String CACHE_LOCATION = "cache_location";

    /** The maximum allowed size of the cache */
    String CACHE_SIZE = "cache_size";

    /** The level of information which will be logged */
    String LOG_LEVEL = "log_level";

    /** The location where the logs should be saved */
    String LOG_LOCATION = "log_location";

    /**
     * Get a String value from preferences
     * 
     * @param name
     *            char sequence
     * @return empty string if the value cannot be found or the value if it has been previously set or the default has been set
     */
    String getString(final String name);

    /**
     * Set a String value to preferences settings
     * 
     * @param name
     *            char sequence
     * @param value
     *            char sequence representing the current value for that setting
     */
    void setValue(String name, String value);

    /**
     * Set a String default value to preference settings
     * 
     * @param name
     *            char sequence
     * @param value
     *            char sequence representing the default value for that setting
     */
    void setDefault(String name, String value);

    /**
     * Get an integer value from preferences
     * 
     * @param name
     *            char sequence
     * @return 0 if the value cannot be found or the value if it has been previously set or the default has been set
     */
    int getInt(String name);

    /**
     * Set an integer value to preferences settings
     * 
     * @param name
     *            char sequence
     * @param value
     *            integer representing the current value for that setting
     */
    void setValue(String name, int value);

    /**
     * Set an integer default value to preference settings
     * 
     * @param name
     *            char sequence
     * @param value
     *            integer representing the default value for that setting
     */
    void setDefault(String name, int value);

    /**
     * Get a boolean value from preferences
     * 
     * @param name
     *            char sequence
     * @return false if the value cannot be found or the value if it has been previously set or the default has been set
     */
    boolean getBoolean(final String name);

    /**
     * Set a boolean value to preferences settings
     * 
     * @param name
     *            char sequence
     * @param value
     *            {@code true} or {@code false} representing the current value for that setting
     */
    void setValue(String name, boolean value);

    /**
     * Set a boolean default value to preference settings
     * 
     * @param name
     *            char sequence
     * @param value
     *            {@code true} or {@code false} representing the default value for that setting
     */
    void setDefault(String name, boolean value);

    /**
     * Get a list of values from preferences
     * 
     * @param name
     *            char sequence
     * @return empty list if the value cannot be found or the value if it has been previously set or the default has been set
     */
    List<? extends Object> getList(final String name);

    /**
     * Set a list of values to preferences settings
     * 
     * @param name
     *            char sequence
     * @param value
     *            list representing the current value for that setting
     */
    void setValue(String name, List<? extends Object> value);

    /**
     * Set a list default value to preference settings
     * 
     * @param name
     *            char sequence
     * @param value
     *            list representing the default value for that setting
     */
    void setDefault(String name, List<? extends Object> value);
}
