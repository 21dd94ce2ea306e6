/*
 * Stand-in for the Bukkit API's MemorySection: the in-memory ConfigurationSection, a
 * LinkedHashMap (so keys keep their file order) whose nested sections are MemorySections too.
 */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection) {
                for (String sub : ((ConfigurationSection) v).getKeys(true)) {
                    keys.add(k + "." + sub);
                }
            }
        });
        return keys;
    }

    /**
     * An empty path looks up the key "" here, unlike Bukkit, which answers the section itself; the
     * separator is fixed at '.' and no defaults are consulted.
     */
    @Override
    public Object get(String path) {
        MemorySection at = this;
        String rest = path;
        for (int dot; (dot = rest.indexOf('.')) >= 0; rest = rest.substring(dot + 1)) {
            Object next = at.map.get(rest.substring(0, dot));
            if (!(next instanceof MemorySection)) {
                return null;
            }
            at = (MemorySection) next;
        }
        return at.map.get(rest);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path);
        return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
    }

    @Override public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        // Sections and lists give the default here, unlike Bukkit, where any non-null value is
        // returned through toString.
        return v == null || v instanceof ConfigurationSection || v instanceof List ? def : String.valueOf(v);
    }

    @Override public int getInt(String path) { return getInt(path, 0); }

    @Override
    public int getInt(String path, int def) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    @Override public long getLong(String path) { return getLong(path, 0L); }

    @Override
    public long getLong(String path, long def) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object v = get(path);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection at = this;
        String rest = path;
        for (int dot; (dot = rest.indexOf('.')) >= 0; rest = rest.substring(dot + 1)) {
            String key = rest.substring(0, dot);
            Object next = at.map.get(key);
            if (!(next instanceof MemorySection)) {
                if (value == null) {
                    return; // nothing there to remove
                }
                next = new MemorySection();
                at.map.put(key, next);
            }
            at = (MemorySection) next;
        }
        if (value == null) {
            at.map.remove(rest);
        } else if (value instanceof Map) {
            MemorySection s = new MemorySection();
            s.putAll((Map<?, ?>) value);
            at.map.put(rest, s);
        } else {
            at.map.put(rest, value);
        }
    }

    /** Copies a parsed YAML map in; its nested maps become sections, maps inside lists stay maps. */
    protected void putAll(Map<?, ?> from) {
        from.forEach((k, v) -> {
            if (v instanceof Map) {
                MemorySection s = new MemorySection();
                s.putAll((Map<?, ?>) v);
                map.put(String.valueOf(k), s);
            } else {
                map.put(String.valueOf(k), v);
            }
        });
    }

    /** Plain maps all the way down, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection ? ((MemorySection) v).toMap() : v));
        return out;
    }
}
