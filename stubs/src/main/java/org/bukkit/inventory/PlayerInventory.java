/* Stand-in for the Bukkit API's PlayerInventory: a player's items. */
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory {
    /** What the selected hotbar slot holds; an AIR stack when empty, never null. */
    ItemStack getItemInMainHand();

    /** Adds the items where they fit; answers what did not fit, by the index of the argument. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
