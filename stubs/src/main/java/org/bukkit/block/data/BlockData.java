/* Stand-in for the Bukkit API's BlockData: a block's kind with its state, written as
 * "minecraft:respawn_anchor[charges=2]". */
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
    String getAsString();
}
