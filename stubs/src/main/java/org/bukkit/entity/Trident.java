/* Stand-in for the Bukkit API's Trident: a thrown trident. */
package org.bukkit.entity;

public interface Trident extends Projectile {
}
