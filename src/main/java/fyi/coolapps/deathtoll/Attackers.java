/*
 * Follows a damaging entity back to the player who should get the credit. `of` tries the event's
 * direct damager first and then, on servers that have the damage-source API, the source's causing
 * entity, passing each to `behind`. `behind` walks up to five steps through shooters, TNT sources,
 * cloud sources and lightning causers. It stops early at a tamed pet's owner or at whatever the
 * `Crystals` callback returns. The four reflective `Method` fields are resolved once when the
 * class loads. Any of them can be null, and every path that uses one then gives null.
 */
package fyi.coolapps.deathtoll;

import java.lang.reflect.Method;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.projectiles.ProjectileSource;

// Finds the player behind a damage event: the player themself, the shooter of a projectile
// or area-effect cloud, the source of primed TNT, the owner of a tamed pet, the attacker
// behind an ender crystal, or the one who caused a lightning strike. Methods that only some
// server versions have are looked up by name.
final class Attackers {
    private Attackers() {
    }

    // Resolves an ender crystal to the player behind it.
    interface Crystals {
        /**
         * Supplied by the caller. `behind` accepts null here, as `Clever` passes, and then an
         * ender crystal ends the walk with no player.
         */
        Player attackerOf(EnderCrystal crystal);
    }

    /**
     * Null when the running server lacks the class or the public no-argument method.
     * `causingEntity` and `entity` check for null before invoking.
     */
    private static final Method DAMAGE_SOURCE =
            method("org.bukkit.event.entity.EntityDamageEvent", "getDamageSource");
    private static final Method CAUSING_ENTITY =
            method("org.bukkit.damage.DamageSource", "getCausingEntity");
    /**
     * For lightning, the causing player is asked first and the causing entity only when that gives
     * nothing.
     */
    private static final Method LIGHTNING_PLAYER =
            method("org.bukkit.entity.LightningStrike", "getCausingPlayer");
    private static final Method LIGHTNING_ENTITY =
            method("org.bukkit.entity.LightningStrike", "getCausingEntity");

    // The player behind the damager first, then the player behind the damage source's
    // causing entity.
    static Player of(EntityDamageEvent event, Crystals crystals) {
        Player player = null;
        // Events not caused by an entity, such as falls, skip this step and rely only on the
        // damage-source path below.
        if (event instanceof EntityDamageByEntityEvent) {
            player = behind(((EntityDamageByEntityEvent) event).getDamager(), crystals);
        }
        // Also reached when the damager leads to no player, for example an untamed mob, so the
        // damage source gets a second chance.
        if (player == null) {
            player = behind(causingEntity(event), crystals);
        }
        return player;
    }

    // Follows an entity back to the player behind it, at most five steps.
    static Player behind(Entity entity, Crystals crystals) {
        // The cap of five bounds chains that loop through several entities, since only a direct
        // self-reference is caught below. For example, arrow → skeleton → null ends after two
        // steps with no player.
        int depth = 0;
        Entity up;
        for (Entity e = entity; e != null && depth < 5; e = up, depth++) {
            if (e instanceof Player) {
                return (Player) e;
            }
            // Reset on every pass, so an entity of a kind not handled below makes the next `e`
            // null and ends the loop.
            up = null;
            if (e instanceof Projectile) {
                ProjectileSource shooter = ((Projectile) e).getShooter();
                if (shooter instanceof Entity) {
                    up = (Entity) shooter;
                }
            } else if (e instanceof TNTPrimed) {
                up = ((TNTPrimed) e).getSource();
            } else if (e instanceof AreaEffectCloud) {
                ProjectileSource source = ((AreaEffectCloud) e).getSource();
                if (source instanceof Entity) {
                    up = (Entity) source;
                }
            } else if (e instanceof Tameable) {
                // A tamed pet's attack belongs to its owner, if that is a player.
                Tameable pet = (Tameable) e;
                // The walk stops here either way: an untamed pet, or one whose owner is not a
                // player, gives null rather than going further up.
                AnimalTamer owner = pet.isTamed() ? pet.getOwner() : null;
                return owner instanceof Player ? (Player) owner : null;
            } else if (e instanceof EnderCrystal) {
                // Returns at once, so the crystal's answer is final even when it is null.
                return crystals == null ? null : crystals.attackerOf((EnderCrystal) e);
            } else if (e instanceof LightningStrike) {
                up = entity(LIGHTNING_PLAYER, e);
                if (up == null) {
                    up = entity(LIGHTNING_ENTITY, e);
                }
            }
            // An entity that points back at itself ends the walk.
            if (up == e) {
                return null;
            }
        }
        // Reached when the chain runs out at a non-player or when five steps pass without reaching
        // one.
        return null;
    }

    // The causing entity of the event's damage source, where the server has that API.
    static Entity causingEntity(EntityDamageEvent event) {
        // Servers without the damage-source API always land here.
        if (DAMAGE_SOURCE == null || CAUSING_ENTITY == null) {
            return null;
        }
        try {
            Object source = DAMAGE_SOURCE.invoke(event);
            return source == null ? null : entity(CAUSING_ENTITY, source);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    private static Entity entity(Method method, Object target) {
        // The `isInstance` check keeps a method from being invoked on an object of the wrong type.
        // Results that are not entities also become null.
        if (method == null || !method.getDeclaringClass().isInstance(target)) {
            return null;
        }
        try {
            Object result = method.invoke(target);
            return result instanceof Entity ? (Entity) result : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    private static Method method(String type, String name) {
        try {
            // `getMethod` finds only public no-argument methods, inherited ones included.
            return Class.forName(type).getMethod(name);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}
