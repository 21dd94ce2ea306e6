/*
 * Clever.detect on deaths set up through the stand-in server's events, with the Tracker fed by
 * them as the plug-in registers it: who is credited with each kind of clever kill, and when a
 * death is no clever kill at all.
 */
package fyi.coolapps.deathtoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInWorld;

class CleverTest {

    @TempDir
    File folder;

    private Game game;
    private final Tracker tracker = new Tracker();
    private StandInWorld world;
    private StandInPlayer alice;
    private StandInPlayer bob;

    @BeforeEach
    void start() {
        game = new Game(folder);
        game.server.getPluginManager().registerEvents(tracker, game.plugin);
        game.play("join Alice", "join Bob");
        world = game.server.world();
        alice = game.server.player("Alice");
        bob = game.server.player("Bob");
    }

    @AfterEach
    void stop() {
        game.close();
    }

    /** The clever kill in Alice's death by this cause, as "TYPE by NAME", or null. */
    private String death(Entity damager, DamageCause cause, long later) {
        alice.setLastDamageCause(damager == null ? new EntityDamageEvent(alice, cause, 20)
                : new EntityDamageByEntityEvent(damager, alice, cause, 20));
        Clever.Result r = Clever.detect(alice, tracker, game.plugin.settings(), System.currentTimeMillis() + later);
        return r == null ? null : r.type + " by " + game.plugin.stats().nameOf(r.killer);
    }

    private void call(org.bukkit.event.Event event) {
        game.server.getPluginManager().callEvent(event);
    }

    @Test
    void fallingBlocksAreCreditedToWhoeverPlacedOrLoosenedThem() {
        world.set(0, 70, 0, Material.CHIPPED_ANVIL);
        call(new BlockPlaceEvent(world.getBlockAt(0, 70, 0), bob));
        FallingBlock anvil = world.fall(0, 70, 0);
        assertEquals("ANVIL by Bob", death(anvil, DamageCause.FALLING_BLOCK, 0));
        assertNull(death(anvil, DamageCause.FALLING_BLOCK, Tracker.FALL_MS + 1000));
        // Breaking the block above hanging dripstone sends it down.
        world.set(5, 70, 5, Material.POINTED_DRIPSTONE);
        call(new BlockBreakEvent(world.getBlockAt(5, 71, 5), bob));
        assertEquals("STALACTITE by Bob", death(world.fall(5, 70, 5), DamageCause.FALLING_BLOCK, 0));
        // An anvil that nobody placed or loosened credits nobody.
        world.set(9, 70, 9, Material.ANVIL);
        assertNull(death(world.fall(9, 70, 9), DamageCause.FALLING_BLOCK, 0));
    }

    /** Bob right-clicks this block at x 64 0. */
    private void use(int x, String data) {
        world.set(x, 64, 0, data);
        call(new PlayerInteractEvent(bob, Action.RIGHT_CLICK_BLOCK, null, world.getBlockAt(x, 64, 0)));
    }

    @Test
    void aBoltIsCreditedToTheTridentNearItAndABlastToTheBlockUsed() {
        Location near = alice.getLocation().add(1, 0, 1);
        world.spawnTrident(near, bob);
        assertEquals("LIGHTNING by Bob", death(world.strikeLightning(near), DamageCause.LIGHTNING, 0));
        assertNull(death(world.strikeLightning(near.clone().add(20, 0, 0)), DamageCause.LIGHTNING, 0));

        // Alice stands at the spawn, in block 0 64 0.
        use(2, "respawn_anchor[charges=0]");
        assertNull(death(null, DamageCause.BLOCK_EXPLOSION, 0));
        // A bed in the Overworld is only a bed; a charged anchor outside the Nether explodes.
        use(3, "red_bed");
        assertNull(death(null, DamageCause.BLOCK_EXPLOSION, 0));
        use(2, "respawn_anchor[charges=2]");
        assertEquals("BED_EXPLOSION by Bob", death(null, DamageCause.BLOCK_EXPLOSION, 0));
        assertNull(death(null, DamageCause.BLOCK_EXPLOSION, Tracker.EXPLOSION_MS + 1000));
    }

    @Test
    void fallsAndTheVoidAreCreditedToTheLastAttacker() {
        Location spawn = alice.getLocation();
        alice.teleport(new Location(world, 0.5, -70, 0.5));
        assertNull(death(null, DamageCause.VOID, 0));
        game.play("hit Bob Alice");
        alice.teleport(new Location(world, 0.5, -70, 0.5));
        assertEquals("VOID by Bob", death(null, DamageCause.VOID, 0));
        assertNull(death(null, DamageCause.VOID, Tracker.HIT_MS + 1000));
        // Above the world's floor the void cause is no clever kill.
        alice.teleport(new Location(world, 0.5, -60, 0.5));
        assertNull(death(null, DamageCause.VOID, 0));
        // A pushed fall is off by default; a fall onto dripstone is a stalagmite kill.
        alice.teleport(spawn);
        assertNull(death(null, DamageCause.FALL, 0));
        world.set(0, 63, 0, Material.POINTED_DRIPSTONE);
        assertEquals("STALAGMITE by Bob", death(null, DamageCause.FALL, 0));
        // The server's own kill credit wins over the tracker, unless it names the victim.
        game.play("join Carol");
        alice.setKiller(game.server.player("Carol"));
        assertEquals("STALAGMITE by Carol", death(null, DamageCause.FALL, 0));
        alice.setKiller(alice);
        assertEquals("STALAGMITE by Bob", death(null, DamageCause.FALL, 0));
    }

    @Test
    void thornsAndMaceSmashesNeedAPlayerBehindThem() {
        assertEquals("THORNS by Bob", death(bob, DamageCause.THORNS, 0));
        assertNull(death(alice, DamageCause.THORNS, 0));
        FallingBlock block = world.fall(0, 80, 0);
        assertNull(death(block, DamageCause.THORNS, 0));
        // A hit is a smash only when the attacker falls with a mace in hand.
        bob.setFallDistance(3);
        game.play("hit Bob Alice");
        assertNull(death(bob, DamageCause.ENTITY_ATTACK, 0));
        bob.setItemInMainHand(new ItemStack(Material.MACE, 1));
        bob.setFallDistance(1.5F);
        game.play("hit Bob Alice");
        assertNull(death(bob, DamageCause.ENTITY_ATTACK, 0));
        bob.setFallDistance(3);
        game.play("hit Bob Alice");
        assertEquals("MACE by Bob", death(bob, DamageCause.ENTITY_ATTACK, 0));
        assertNull(death(bob, DamageCause.ENTITY_ATTACK, Tracker.SMASH_MS + 1000));
        Player shooter = Attackers.behind(world.spawnTrident(alice.getLocation(), bob), null);
        assertEquals(bob, shooter);
    }
}
