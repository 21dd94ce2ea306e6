/* Stand-in for the Bukkit API's ProjectileSource: whatever can shoot a projectile. */
package org.bukkit.projectiles;

public interface ProjectileSource {
}
