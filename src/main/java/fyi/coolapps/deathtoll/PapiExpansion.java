/*
 * Exposes each player's stats figures and the tab texts to PlaceholderAPI under the deathtoll
 * identifier, and lets the plugin fill other placeholders through it. onRequest answers tab_line
 * and tab_header from the plugin's tab and every other name from the player's stats entry via
 * value; persist keeps the expansion registered across PlaceholderAPI reloads.
 */
package fyi.coolapps.deathtoll;

import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI: the plugin's numbers, and the tab line and header, as
 * {@code %deathtoll_<name>%} placeholders.
 */
final class PapiExpansion extends PlaceholderExpansion {

    static final String IDENTIFIER = "deathtoll";

    /** The placeholder names, after the {@code deathtoll_} prefix. */
    static final String[] NAMES = {
        "kills", "deaths", "ratio", "streak", "clever", "tab_line", "tab_header"
    };

    private final Deathtoll plugin;

    PapiExpansion(Deathtoll plugin) {
        this.plugin = plugin;
    }

    @Override public String getIdentifier() { return IDENTIFIER; }
    @Override public String getAuthor() { return "Example Works"; }

    @Override public String getVersion() { return "0.1.1"; }
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer p, String params) {
        // A null player gets an empty string, so the placeholder is replaced with nothing.
        if (p == null) return "";
        if ("tab_line".equalsIgnoreCase(params)) return plugin.tab().line(p.getUniqueId());
        if ("tab_header".equalsIgnoreCase(params)) return plugin.tab().header();
        Stats.Entry e = plugin.stats().find(p.getUniqueId());
        // A player without an entry reads as a fresh Entry, so the placeholders show whatever a
        // new Entry holds instead of failing.
        if (e == null) e = new Stats.Entry();
        return value(e, params);
    }

    /** The number for {@code params}, or null for an unknown name. */
    static String value(Stats.Entry e, String params) {
        // Matching ignores case; a null or unknown name gives null, which PlaceholderAPI takes as
        // no value and leaves the placeholder as typed.
        switch (params == null ? "" : params.toLowerCase(Locale.ROOT)) {
            case "kills": return String.valueOf(e.kills);
            case "deaths": return String.valueOf(e.deaths);
            case "ratio": return Stats.ratio(e);
            case "streak": return String.valueOf(e.streak);
            case "clever": return String.valueOf(e.clever);
            default: return null;
        }
    }

    /** Fill PlaceholderAPI placeholders in {@code format} for {@code player}. */
    static String fill(Player player, String format) {
        return PlaceholderAPI.setPlaceholders(player, format);
    }
}
