/*
 * Keeps every player's counters in a map keyed by UUID, loaded from and written back to a YAML
 * file. load replaces the whole map from disk. Callers then fetch or create entries with of, edit
 * the fields in place, and call changed (or go through name) to set the dirty flag. saveIfDirty
 * checks that flag before rewriting the file, and a failed save leaves the flag set so the next
 * call tries again. top and value build ranked lists, while find, nameOf and knownNames map
 * between UUIDs and last seen names.
 */
package fyi.coolapps.deathtoll;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The kill ledger. Every player's record, keyed by UUID because names change
 * while UUIDs do not. Held in memory and written to its YAML file on save.
 */
final class Stats {

    /** One player's whole history. Mutable while alive in the map. */
    static final class Entry {
        /**
         * Starts as an empty string rather than null, so the equals, isEmpty and
         * compareToIgnoreCase calls below never need a null check.
         */
        String name = "";
        int kills;
        int deaths;
        int streak;
        int clever;
        int wiped;
        /** When the cooldown runs until, or 0 for none. */
        long cooldownUntil;

        /**
         * With no deaths the ratio is the kill count itself, so 7 kills and 0 deaths gives 7.0
         * instead of dividing by zero; 7 kills and 2 deaths gives 3.5.
         */
        double ratio() {
            return deaths == 0 ? kills : kills / (double) deaths;
        }
    }

    private final File file;
    private final Logger log;
    private final Map<UUID, Entry> entries = new HashMap<>();
    /**
     * Set by name and changed, and cleared only after save has written the file.
     */
    private boolean dirty;
    /** Set while the file on disk could not be read, so save leaves it for a hand fix. */
    private boolean unreadable;

    Stats(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    void load() {
        // Cleared first, so a missing file or a load that stops early leaves an empty ledger
        // rather than the previous one.
        entries.clear();
        unreadable = false;
        if (!file.isFile()) return;

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // The broken file is left untouched for a hand fix.
            log.severe(file.getName() + " could not be read, and is left as it is: "
                    + e.getMessage());
            unreadable = true;
            return;
        }

        ConfigurationSection players = yaml.getConfigurationSection("players");
        // A file with only the header and no players section loads as no entries.
        if (players == null) return;
        for (String key : players.getKeys(false)) {
            UUID id;
            try {
                id = UUID.fromString(key);
            } catch (IllegalArgumentException e) {
                continue;  // hand-edited junk, not worth a crash
            }
            ConfigurationSection s = players.getConfigurationSection(key);
            if (s == null) continue;
            Entry e = new Entry();
            e.name = s.getString("name", "");
            // Hand-edited negative counts are clamped to zero; the cooldown is read as written.
            e.kills = Math.max(0, s.getInt("kills", 0));
            e.deaths = Math.max(0, s.getInt("deaths", 0));
            e.streak = Math.max(0, s.getInt("streak", 0));
            e.clever = Math.max(0, s.getInt("clever", 0));
            e.wiped = Math.max(0, s.getInt("wiped", 0));
            e.cooldownUntil = s.getLong("cooldown-until", 0L);
            entries.put(id, e);
        }
    }

    void save() {
        if (unreadable) return;
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().header("Deathtoll: every player's kills and deaths, by the UUID the "
                + "server gives them. Edit with the server stopped, or use /deathtoll reset.");
        for (Map.Entry<UUID, Entry> e : entries.entrySet()) {
            Entry v = e.getValue();
            String at = "players." + e.getKey() + ".";
            yaml.set(at + "name", v.name);
            yaml.set(at + "kills", v.kills);
            yaml.set(at + "deaths", v.deaths);
            yaml.set(at + "streak", v.streak);
            yaml.set(at + "clever", v.clever);
            yaml.set(at + "wiped", v.wiped);
            // A zero cooldown is left out, and load reads a missing key back as 0, so the round
            // trip is unchanged.
            if (v.cooldownUntil > 0) yaml.set(at + "cooldown-until", v.cooldownUntil);
        }
        try {
            yaml.save(file);
            // Only reached when the write succeeded; on an IOException dirty stays set.
            dirty = false;
        } catch (IOException e) {
            log.warning(file.getName() + " could not be saved: " + e.getMessage());
        }
    }

    void saveIfDirty() {
        if (dirty) save();
    }

    /**
     * An unknown id gets a fresh empty Entry that is stored without setting dirty, so it reaches
     * the file only once something else marks the ledger changed.
     */
    Entry of(UUID id) {
        Entry e = entries.get(id);
        if (e == null) {
            e = new Entry();
            entries.put(id, e);
        }
        return e;
    }

    /** Like {@link #of} but never creates the entry. */
    Entry find(UUID id) {
        return entries.get(id);
    }

    void name(UUID id, String name) {
        Entry e = of(id);
        // Only a real change marks the ledger dirty, so repeating the same name never triggers a
        // save.
        if (!name.equals(e.name)) {
            e.name = name;
            dirty = true;
        }
    }

    /** Callers that edit an {@link Entry} in place must flag the dirty bit. */
    void changed() {
        dirty = true;
    }

    /**
     * Linear, case-insensitive scan returning the first match in map order, so when two UUIDs
     * share a name either may come back; null when none matches.
     */
    UUID find(String name) {
        for (Map.Entry<UUID, Entry> e : entries.entrySet()) {
            if (e.getValue().name.equalsIgnoreCase(name)) return e.getKey();
        }
        return null;
    }

    String nameOf(UUID id) {
        Entry e = entries.get(id);
        // Without a stored name, the first eight characters of the UUID's text form stand in.
        return e != null && !e.name.isEmpty() ? e.name : id.toString().substring(0, 8);
    }

    /** Every name we have seen, sorted case-insensitively. */
    List<String> knownNames() {
        List<String> out = new ArrayList<>();
        for (Entry e : entries.values()) {
            // Entries that share a name each add it, so the list can hold duplicates.
            if (!e.name.isEmpty()) out.add(e.name);
        }
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    int size() {
        return entries.size();
    }

    /**
     * The top players under a given ordering, highest first ({@link #value}
     * names the order, case-insensitively). Ties break on kills and then
     * name, so the order never jumps between reads. Players who never
     * recorded anything are left off.
     */
    List<Map.Entry<UUID, Entry>> top(String what, int limit) {
        List<Map.Entry<UUID, Entry>> out = new ArrayList<>();
        for (Map.Entry<UUID, Entry> e : entries.entrySet()) {
            Entry v = e.getValue();
            // Entries whose only counts are streak or wiped are left off as well.
            if (v.kills + v.deaths + v.clever <= 0) continue;
            out.add(e);
        }
        Collections.sort(out, new Comparator<Map.Entry<UUID, Entry>>() {
            @Override public int compare(Map.Entry<UUID, Entry> a, Map.Entry<UUID, Entry> b) {
                // b is compared to a, so higher values sort first.
                int c = Double.compare(value(b.getValue(), what), value(a.getValue(), what));
                if (c != 0) return c;
                c = Integer.compare(b.getValue().kills, a.getValue().kills);
                if (c != 0) return c;
                // Last tie-break is ascending name, ignoring case.
                return a.getValue().name.compareToIgnoreCase(b.getValue().name);
            }
        });
        // For a long list the result is a subList view over out; a limit at or above the size
        // returns everything.
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    /** The figure an entry is ordered by, for a top list. */
    static double value(Entry e, String what) {
        // A null or unrecognised ordering falls back to kills, and lowercasing with ROOT lets
        // "Ratio" match.
        switch (what == null ? "" : what.toLowerCase(Locale.ROOT)) {
            case "deaths": return e.deaths;
            case "ratio": return e.ratio();
            case "clever": return e.clever;
            default: return e.kills;
        }
    }

    /** Formatted with a dot, whatever the server's locale writes a ratio as. */
    static String ratio(Entry e) {
        // Two decimals, so a ratio of 3.5 prints as "3.50".
        return String.format(Locale.ROOT, "%.2f", e.ratio());
    }
}
