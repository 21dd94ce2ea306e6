/*
 * Turns a victim's last damage cause into a clever-kill `Type` and the UUID of the player credited
 * with it. The `detect` method chooses the type from the cause and the damager. It asks the
 * `Tracker` for the player behind the death: the dropper of a falling block, the striker of a
 * bolt, an exploder near the spot, a recent attacker or a smash hit. It then drops results with no
 * killer or with self-credit, and results whose type `Settings` has switched off. `Type.of` reads
 * type names from configuration.
 */
package fyi.coolapps.deathtoll;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

// Detects clever kills from a victim's last damage cause and names the player credited
// with them. Anything that does not fit stays an ordinary death.
final class Clever {

    private Clever() {
    }

    // The clever kill types and the key each one uses in settings and messages.
    enum Type {
        ANVIL("anvil"),
        VOID("void"),
        STALACTITE("stalactite"),
        STALAGMITE("stalagmite"),
        LIGHTNING("lightning"),
        BED_EXPLOSION("bed-explosion"),
        THORNS("thorns"),
        MACE("mace"),
        PUSHED_FALL("pushed-fall");

        /**
         * `Deaths` uses this key to build message keys such as "type.anvil" and "clever.anvil".
         */
        final String key;

        Type(String key) {
            this.key = key;
        }

        // Case-insensitive, and "_" is read as "-".
        static Type of(String key) {
            if (key == null) {
                return null;
            }
            // For example, " Bed_Explosion" becomes "bed-explosion", which gives BED_EXPLOSION. A
            // key that matches no type gives null.
            String k = key.trim().toLowerCase(Locale.ROOT).replace('_', '-');
            for (Type type : values()) if (type.key.equals(k)) {
                return type;
            }
            return null;
        }
    }

    /**
     * As returned by `detect`, `killer` is never null and never the victim's own UUID.
     */
    static final class Result {
        final Type type;
        final UUID killer;

        Result(Type type, UUID killer) {
            this.type = type;
            this.killer = killer;
        }
    }

    // The clever kill in this death with its killer, or null when there is none, when no
    // other player is credited, or when the type is switched off.
    static Result detect(Player victim, Tracker tracker, Settings settings, long now) {
        EntityDamageEvent last = victim.getLastDamageCause();
        if (last == null) {
            return null;
        }
        // Only entity-caused damage has a damager. Every case below copes with it being null.
        Entity damager = last instanceof EntityDamageByEntityEvent
                ? ((EntityDamageByEntityEvent) last).getDamager() : null;
        UUID me = victim.getUniqueId();
        Type type = null;
        UUID killer = null;
        switch (last.getCause()) {
            case FALLING_BLOCK:
                // "ANVIL" as a suffix also matches the chipped and damaged anvils. Other falling
                // blocks, such as sand, leave `type` null.
                Material material = damager instanceof FallingBlock
                        ? ((FallingBlock) damager).getBlockData().getMaterial() : null;
                String name = material == null ? "" : material.name();
                if (name.endsWith("ANVIL")) {
                    type = Type.ANVIL;
                } else if (name.equals("POINTED_DRIPSTONE")) {
                    type = Type.STALACTITE;
                }
                if (type != null && damager != null) {
                    // The falling block's own UUID is the key the tracker is asked about.
                    killer = tracker.dropperOf(damager.getUniqueId(), now);
                }
                break;
            case VOID:
                // A void cause counts only below the world floor. For example, with a minimum
                // height of -64, a death at Y -70 qualifies.
                if (victim.getLocation().getY() < minHeight(victim.getWorld())) {
                    type = Type.VOID;
                    killer = lastAttacker(victim, tracker, now);
                }
                break;
            case FALL:
                // A fall onto dripstone is a stalagmite kill, any other fall a pushed fall.
                if (onStalagmite(victim.getLocation())) {
                    type = Type.STALAGMITE;
                } else {
                    type = Type.PUSHED_FALL;
                }
                killer = lastAttacker(victim, tracker, now);
                break;
            case LIGHTNING:
                // The tracked striker of the bolt, else the player behind the damager.
                type = Type.LIGHTNING;
                if (damager instanceof LightningStrike) {
                    killer = tracker.strikerOf(damager.getUniqueId(), now);
                }
                if (killer == null) {
                    // Passing null for crystals means a crystal damager credits nobody on this
                    // path.
                    Player behind = Attackers.behind(damager, null);
                    if (behind != null) {
                        killer = behind.getUniqueId();
                    }
                }
                break;
            case BLOCK_EXPLOSION:
                // Credit rests entirely on the tracker reporting an exploder near the victim's
                // location at this time.
                type = Type.BED_EXPLOSION;
                killer = tracker.exploderNear(victim.getLocation(), now);
                break;
            case THORNS:
                type = Type.THORNS;
                // For thorns the damager is the entity wearing the armour, so only a player wearer
                // gets credit.
                if (damager instanceof Player) {
                    killer = damager.getUniqueId();
                }
                break;
            case ENTITY_ATTACK:
            case ENTITY_SWEEP_ATTACK:
                // A melee hit the tracker recorded as a smash attack.
                if (damager instanceof Player && tracker.smashed(me, damager.getUniqueId(), now)) {
                    type = Type.MACE;
                    killer = damager.getUniqueId();
                }
                break;
            default:
                break;
        }
        // A self-credit is dropped here. For example, a player who knocked themselves into the
        // void gets no clever kill.
        if (type == null || killer == null || killer.equals(me)) {
            return null;
        }
        // The switch is checked last, so a disabled type gives the same null as no clever kill at
        // all.
        return settings.on(type) ? new Result(type, killer) : null;
    }

    // The server's kill credit if it names another player, else the tracker's last attacker.
    private static UUID lastAttacker(Player victim, Tracker tracker, long now) {
        // The server's kill credit is preferred, but it can name the victim, which is why that
        // case is excluded before falling back to the tracker.
        Player credited = victim.getKiller();
        if (credited != null && !credited.equals(victim)) {
            return credited.getUniqueId();
        }
        return tracker.attackerOf(victim.getUniqueId(), now);
    }

    // The world's minimum height where the server provides it, else 0.
    static int minHeight(World world) {
        try {
            // Looked up by reflection on every call. A server without `getMinHeight` gives 0 as
            // the floor.
            return ((Number) World.class.getMethod("getMinHeight").invoke(world)).intValue();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return 0;
        }
    }

    // Whether pointed dripstone is at the feet or in the block below.
    static boolean onStalagmite(Location at) {
        // The material is looked up by name rather than by enum constant, so this code still runs
        // on servers whose material list has no dripstone.
        Material dripstone = Material.matchMaterial("POINTED_DRIPSTONE");
        if (dripstone == null) {
            return false; // Servers without dripstone.
        }
        Block feet = at.getBlock();
        if (feet.getType() == dripstone) {
            return true;
        }
        // Checks exactly one block below the feet, so a victim resting one block above dripstone
        // still counts.
        Block below = feet.getRelative(0, -1, 0);
        return below.getType() == dripstone;
    }
}
