/* Stand-in for the Bukkit API's EnderCrystal: an end crystal, which explodes when hit. */
package org.bukkit.entity;

public interface EnderCrystal extends Entity {
}
