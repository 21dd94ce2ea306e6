/* Stand-in for the Bukkit API's AreaEffectCloud: a lingering potion cloud and who threw it. */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends Entity {
    ProjectileSource getSource();
}
