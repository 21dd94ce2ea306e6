/*
 * Stand-in for the Bukkit API's Player: an online player, who is an entity, a command sender and
 * a known player at once, with the list entry, inventory and sounds the plug-in uses.
 */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.Metadatable;
import org.bukkit.projectiles.ProjectileSource;

public interface Player extends Entity, CommandSender, OfflinePlayer, AnimalTamer, ProjectileSource,
        Metadatable {
    /** The player credited with this player's last death, or null. */
    Player getKiller();
    int getPing();
    PlayerInventory getInventory();
    String getPlayerListName();

    /** Null hands the entry back to the player's own name. */
    void setPlayerListName(String name);
    void setPlayerListHeaderFooter(String header, String footer);
    void playSound(Location at, String sound, SoundCategory category, float volume, float pitch);
    void stopSound(String sound, SoundCategory category);
}
