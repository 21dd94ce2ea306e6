/* Stand-in for the Bukkit API's LightningStrike: a lightning bolt in a world. */
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
