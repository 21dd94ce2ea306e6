/* Stand-in for the Bukkit API's FallingBlock: a block, such as an anvil, while it falls. */
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface FallingBlock extends Entity {
    BlockData getBlockData();
}
