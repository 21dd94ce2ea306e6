/*
 * Stand-in for the Bukkit API's ConfigurationSection: a map of settings whose keys may hold
 * further sections, read and written by dotted paths such as "clever.reward.items".
 */
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    /** The keys here in file order; with deep, the keys of sections below too, as dotted paths. */
    Set<String> getKeys(boolean deep);

    /** The value at the path: a section, a java.util.List (whose maps stay maps), a scalar, or null. */
    Object get(String path);

    /** Null when the value is not a section. */
    ConfigurationSection getConfigurationSection(String path);
    String getString(String path);

    /** A scalar as text; def when absent, a section or a list. */
    String getString(String path, String def);
    int getInt(String path);

    /** def when absent or not a number. */
    int getInt(String path, int def);
    long getLong(String path);
    long getLong(String path, long def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);

    /** Creates the sections on the way; null removes the value. A map becomes a section. */
    void set(String path, Object value);
}
