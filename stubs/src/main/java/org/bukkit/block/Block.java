/* Stand-in for the Bukkit API's Block: one block position in a world and what is there now. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Material getType();
    BlockData getBlockData();
    Block getRelative(int dx, int dy, int dz);
    Location getLocation();
}
