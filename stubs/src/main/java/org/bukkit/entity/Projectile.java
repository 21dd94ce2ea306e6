/* Stand-in for the Bukkit API's Projectile: a thrown or shot entity and who sent it. */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
