/*
 * Records time-stamped evidence from game events so the code handling a death can ask who caused
 * it. Hits and fishing hooks fill attackers and smashes. A placed or loosened anvil or dripstone
 * is stored under a world:x:y:z key, and when it starts falling the stamp moves to the falling
 * entity's id. Bed or anchor uses become blasts, and bolts near a player's trident become strikes.
 * Every query checks its time to live itself, and sweep only frees memory once a map grows past a
 * size limit.
 */
package fyi.coolapps.deathtoll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.entity.Trident;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Remembers, for a short while, which player set up an indirect death: the last player to hit
 * someone, anvils and dripstone, bed and respawn anchor explosions, trident lightning and mace
 * smashes. Every record expires after its own time to live.
 */
final class Tracker implements Listener {

    /** How long a hit still credits the attacker. */
    static final long HIT_MS = 10_000;

    /** How long a placed or loosened block remembers the player. */
    static final long BLOCK_MS = 60_000;

    /** How long a falling block still remembers the hand that sent it. */
    static final long FALL_MS = 30_000;

    /** How long a bed or anchor blast can be blamed. */
    static final long EXPLOSION_MS = 1_000;

    /** How long a lightning bolt remembers the trident's thrower. */
    static final long STRIKE_MS = 5_000;

    /** How long a mace smash counts. */
    static final long SMASH_MS = 1_000;

    /**
     * The player responsible and the epoch ms of the act; which time to live applies depends on
     * the map that holds it.
     */
    private static final class Stamp {
        final UUID who;
        final long at;

        Stamp(UUID who, long at) {
            this.who = who;
            this.at = at;
        }
    }

    /**
     * Blasts are matched by distance rather than by an id, so they also carry the block-centred
     * location.
     */
    private static final class Blast {
        final UUID who;
        final long at;
        final Location where;

        Blast(UUID who, long at, Location where) {
            this.who = who;
            this.at = at;
            this.where = where;
        }
    }

    /**
     * Victim to last attacker; a later hit overwrites the earlier one.
     */
    private final Map<UUID, Stamp> attackers = new HashMap<>();
    /**
     * Keyed by "world:x:y:z" from key(), because the block has no entity id until it falls.
     */
    private final Map<String, Stamp> blocks = new HashMap<>();
    /**
     * Falling-block entity UUID to the player whose stamp it inherited in onFall.
     */
    private final Map<UUID, Stamp> falling = new HashMap<>();
    private final List<Blast> blasts = new ArrayList<>();
    /**
     * Lightning entity UUID to the player who threw the trident.
     */
    private final Map<UUID, Stamp> strikes = new HashMap<>();
    /**
     * Victim to the player whose hit was a smash.
     */
    private final Map<UUID, Stamp> smashes = new HashMap<>();

    // --- answering the death

    UUID attackerOf(UUID victim, long now) {
        // Inclusive bound: with a hit at 1000, a death at 11000 still credits the attacker, but
        // one at 11001 does not. Expired stamps can linger until sweep, which is why the time is
        // checked here.
        Stamp s = attackers.get(victim);
        return s != null && now - s.at <= HIT_MS ? s.who : null;
    }

    UUID dropperOf(UUID fallingBlock, long now) {
        Stamp s = falling.get(fallingBlock);
        return s != null && now - s.at <= FALL_MS ? s.who : null;
    }

    /** The player behind the nearest recent blast within 12 blocks, in the same world. */
    UUID exploderNear(Location where, long now) {
        Blast best = null;
        double bestDistance = 0;
        // Blasts older than a second or without a world are skipped. The world check must come
        // before distanceSquared, which throws for locations in different worlds.
        for (Blast b : blasts) {
            if (now - b.at > EXPLOSION_MS || b.where.getWorld() == null
                    || !b.where.getWorld().equals(where.getWorld())) {
                continue;
            }
            double d = b.where.distanceSquared(where);
            // Squared distance is compared with 144, so exactly 12 blocks (144) counts and 12.1
            // blocks (146.41) does not. With strict <, the earlier of two equally near blasts
            // wins.
            if (d <= 12 * 12 && (best == null || d < bestDistance)) {
                best = b;
                bestDistance = d;
            }
        }
        return best == null ? null : best.who;
    }

    /** Whose trident called down this bolt. */
    UUID strikerOf(UUID bolt, long now) {
        Stamp s = strikes.get(bolt);
        return s != null && now - s.at <= STRIKE_MS ? s.who : null;
    }

    /** Whether this attacker's last hit on the victim was a mace smash. */
    boolean smashed(UUID victim, UUID attacker, long now) {
        Stamp s = smashes.get(victim);
        // Both the same attacker and a stamp at most 1000 ms old are required.
        return s != null && s.who.equals(attacker) && now - s.at <= SMASH_MS;
    }

    // --- feeding it

    /** Records the last player to hit a player, and whether the hit was a mace smash. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        Player victim = (Player) event.getEntity();
        Player attacker = Attackers.behind(event.getDamager(), null);
        // Records nothing when the damager resolves to no player, when players hurt themselves, or
        // when Deathtoll.npc is true for the attacker.
        if (attacker == null || attacker.equals(victim) || Deathtoll.npc(attacker)) {
            return;
        }
        long now = System.currentTimeMillis();
        attackers.put(victim.getUniqueId(), new Stamp(attacker.getUniqueId(), now));
        // Only a direct hit by a falling attacker holding a mace is a smash.
        if (event.getDamager().equals(attacker)
                && attacker.getFallDistance() > 1.5F && holdsMace(attacker)) {
            smashes.put(victim.getUniqueId(), new Stamp(attacker.getUniqueId(), now));
        } else {
            // Any other hit is now the last one, so an earlier smash no longer counts.
            smashes.remove(victim.getUniqueId());
        }
        // Past 2000 victims the expired stamps are purged; below that they stay, and queries
        // simply ignore them.
        if (attackers.size() > 2000) {
            sweep(now);
        }
    }

    /** Compared by name, so servers without the mace still load. */
    private static boolean holdsMace(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        // Comparing the Material name avoids referring to a constant that older APIs lack.
        return hand != null && hand.getType().name().equals("MACE");
    }

    /** Hooking a player with a fishing rod counts as a hit. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHook(PlayerFishEvent event) {
        // Only a hooked player counts; catching fish or items, and hooking oneself, record
        // nothing.
        if (event.getState() != PlayerFishEvent.State.CAUGHT_ENTITY || !(event.getCaught() instanceof Player)) {
            return;
        }
        Player victim = (Player) event.getCaught();
        if (victim.equals(event.getPlayer())) {
            return;
        }
        attackers.put(victim.getUniqueId(), new Stamp(event.getPlayer().getUniqueId(), System.currentTimeMillis()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!dropsOnPlayers(event.getBlock().getType())) {
            return;
        }
        // Placing stamps the block itself, so an anvil dropped onto players is credited to the
        // player who placed it.
        blocks.put(key(event.getBlock()), new Stamp(event.getPlayer().getUniqueId(), System.currentTimeMillis()));
        if (blocks.size() > 5000) {
            sweep(System.currentTimeMillis());
        }
    }

    /** Whoever takes out the support took out the block. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        long now = System.currentTimeMillis();
        // Breaking a block can loosen an anvil resting on top of it or dripstone hanging beneath
        // it, so the breaker becomes responsible for both.
        Block above = event.getBlock().getRelative(0, 1, 0);
        Block below = event.getBlock().getRelative(0, -1, 0);
        if (dropsOnPlayers(above.getType())) {
            blocks.put(key(above), new Stamp(event.getPlayer().getUniqueId(), now));
        }
        if (dropsOnPlayers(below.getType())) {
            blocks.put(key(below), new Stamp(event.getPlayer().getUniqueId(), now));
        }
    }

    /** When a tracked block starts to fall, its falling entity inherits the player. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFall(EntityChangeBlockEvent event) {
        // A falling block turns its position into air as it starts to fall; landing turns air into
        // the block, so only the start of the fall passes this check.
        if (!(event.getEntity() instanceof FallingBlock) || event.getTo() != Material.AIR) {
            return;
        }
        // Removed, not just read: the stamp moves from the position key to the entity id, and a
        // block is launched only once.
        Stamp s = blocks.remove(key(event.getBlock()));
        if (s == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // A stamp older than 60 s credits no one, and it has already been removed above.
        if (now - s.at > BLOCK_MS) {
            return;
        }
        // Stamped afresh, so the 30 s window starts when the block starts to fall.
        falling.put(event.getEntity().getUniqueId(), new Stamp(s.who, now));
        if (falling.size() > 2000) {
            sweep(now);
        }
    }

    /** A bed outside the Overworld and a charged respawn anchor outside the Nether explode when used. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onUse(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }
        // A denied use sets off no explosion.
        if (event.useInteractedBlock() == Event.Result.DENY) {
            return;
        }
        Block block = event.getClickedBlock();
        World.Environment env = block.getWorld().getEnvironment();
        String name = block.getType().name();
        // The suffix covers every bed colour; a bed counts anywhere but the Overworld, and an
        // anchor anywhere but the Nether.
        boolean bed = name.endsWith("_BED") && env != World.Environment.NORMAL;
        boolean anchor = name.equals("RESPAWN_ANCHOR")
                && env != World.Environment.NETHER
                && charged(block);
        if (!bed && !anchor) {
            return;
        }
        long now = System.currentTimeMillis();
        // Adding 0.5 on each axis centres the blast in the block, so the 12-block radius in
        // exploderNear is measured from the block's centre.
        blasts.add(new Blast(event.getPlayer().getUniqueId(), now, block.getLocation().add(0.5, 0.5, 0.5)));
        // Pruned on every use, so the list only holds blasts young enough for exploderNear to
        // accept.
        for (Iterator<Blast> it = blasts.iterator(); it.hasNext(); ) {
            if (now - it.next().at > EXPLOSION_MS) {
                it.remove();
            }
        }
    }

    /** Block data that cannot be read counts as charged. */
    private static boolean charged(Block block) {
        try {
            String data = block.getBlockData().getAsString();
            int at = data.indexOf("charges=");
            // "charges=" is 8 characters, so at + 8 is the first digit of the count: "charges=0"
            // gives false and "charges=3" gives true.
            return at < 0 || data.charAt(at + 8) != '0';
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * The lightning event carries no cause, so a player's trident within three blocks of the bolt
     * takes the credit.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLightning(LightningStrikeEvent event) {
        Location at = event.getLightning().getLocation();
        UUID shooter = null;
        // The box reaches 3 blocks each way from the bolt; the first trident with a player shooter
        // wins, in whatever order the entities come.
        for (Entity e : at.getWorld().getNearbyEntities(at, 3, 3, 3)) {
            if (!(e instanceof Trident)) {
                continue;
            }
            ProjectileSource source = ((Trident) e).getShooter();
            if (source instanceof Player) {
                shooter = ((Player) source).getUniqueId();
                break;
            }
        }
        if (shooter == null) {
            return; // no player's trident nearby
        }
        long now = System.currentTimeMillis();
        // Keyed by the bolt's entity id, which is what strikerOf is later asked about.
        strikes.put(event.getLightning().getUniqueId(), new Stamp(shooter, now));
        if (strikes.size() > 500) {
            sweep(now);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only records kept per victim are dropped; block, falling, strike and blast records stay
        // until they expire.
        attackers.remove(event.getPlayer().getUniqueId());
        smashes.remove(event.getPlayer().getUniqueId());
    }

    static boolean dropsOnPlayers(Material material) {
        String name = material.name();
        // The "ANVIL" suffix also matches chipped and damaged anvils.
        return name.endsWith("ANVIL") || name.equals("POINTED_DRIPSTONE");
    }

    private static String key(Block block) {
        // The world name is part of the key, so the same coordinates in two worlds are different
        // keys.
        return block.getWorld().getName() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }

    /** Drop everything that can no longer answer anything. */
    void sweep(long now) {
        // Each map is checked against its own time to live with a strict >, the exact opposite of
        // the inclusive bound in the queries, so a stamp that could still answer is never removed.
        for (Iterator<Stamp> it = attackers.values().iterator(); it.hasNext(); ) {
            if (now - it.next().at > HIT_MS) {
                it.remove();
            }
        }
        for (Iterator<Stamp> it = smashes.values().iterator(); it.hasNext(); ) {
            if (now - it.next().at > SMASH_MS) {
                it.remove();
            }
        }
        for (Iterator<Stamp> it = blocks.values().iterator(); it.hasNext(); ) {
            if (now - it.next().at > BLOCK_MS) {
                it.remove();
            }
        }
        for (Iterator<Stamp> it = falling.values().iterator(); it.hasNext(); ) {
            if (now - it.next().at > FALL_MS) {
                it.remove();
            }
        }
        for (Iterator<Stamp> it = strikes.values().iterator(); it.hasNext(); ) {
            if (now - it.next().at > STRIKE_MS) {
                it.remove();
            }
        }
        for (Iterator<Blast> it = blasts.iterator(); it.hasNext(); ) {
            if (now - it.next().at > EXPLOSION_MS) {
                it.remove();
            }
        }
    }
}
