/*
 * Stand-in for PlaceholderAPI's PlaceholderAPI: fills %identifier_params% placeholders in a text
 * through the expansions registered on the running server. Without the PlaceholderAPI plug-in
 * the text comes back as it is.
 */
package me.clip.placeholderapi;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import standin.Placeholders;

public final class PlaceholderAPI {
    private PlaceholderAPI() { }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        Object papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        return papi instanceof Placeholders ? ((Placeholders) papi).fill(player, text) : text;
    }
}
