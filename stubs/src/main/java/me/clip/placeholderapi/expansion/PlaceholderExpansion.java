/*
 * Stand-in for PlaceholderAPI's PlaceholderExpansion: what answers the placeholders of one
 * identifier. register adds it to the running server's PlaceholderAPI, replacing one with the
 * same identifier.
 */
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import standin.Placeholders;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    /** Whether the expansion stays through a reload of PlaceholderAPI. */
    public boolean persist() { return false; }

    /** The value for the text after "identifier_"; null leaves the placeholder as typed. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** False when PlaceholderAPI is not running. */
    public boolean register() {
        Object papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        return papi instanceof Placeholders && ((Placeholders) papi).register(this);
    }
}
