/* Stand-in for the Bukkit API's Entity: anything with an id and a place in a world. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;

public interface Entity {
    UUID getUniqueId();
    World getWorld();
    Location getLocation();
    float getFallDistance();

    /** The last damage this entity took, or null. */
    EntityDamageEvent getLastDamageCause();
}
