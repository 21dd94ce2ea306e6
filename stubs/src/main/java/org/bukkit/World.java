/*
 * Stand-in for the Bukkit API's World: a named world with its kind, its floor, its blocks, the
 * players and entities in it, and the effects and drops the plug-in makes there.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    enum Environment { NORMAL, NETHER, THE_END }
    String getName();
    Environment getEnvironment();

    /** The lowest block height: -64 in the normal world, 0 in the nether and the end. */
    int getMinHeight();
    Block getBlockAt(int x, int y, int z);
    List<Player> getPlayers();

    /** Entities whose position lies within x, y and z blocks of the centre on each axis. */
    Collection<Entity> getNearbyEntities(Location centre, double x, double y, double z);

    /** A bolt that only shows: no damage, no fire. */
    LightningStrike strikeLightningEffect(Location at);
    void dropItemNaturally(Location at, ItemStack item);
}
