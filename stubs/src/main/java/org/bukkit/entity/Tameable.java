/* Stand-in for the Bukkit API's Tameable: an animal a player can tame and own. */
package org.bukkit.entity;

public interface Tameable extends Entity {
    boolean isTamed();
    AnimalTamer getOwner();
}
