/* Stand-in for the Bukkit API's TNTPrimed: lit TNT and the entity that lit it. */
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    Entity getSource();
}
