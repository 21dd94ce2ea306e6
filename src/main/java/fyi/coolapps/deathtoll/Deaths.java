/*
 * Listens for deaths, joins and quits to keep `Stats` and the tab display current. `onDeath` runs
 * at MONITOR priority, only in worlds the world rule covers. It counts the victim's death and any
 * other player's kill, then, on Pro with clever kills on, passes the same victim entry to
 * `clever`. `clever` asks `Clever.detect`, backed by the shared `Tracker`, whether this was a
 * clever kill. It then applies the reset and cooldown, credits the killer, and triggers the
 * broadcast, reward, sound and lightning as `Settings` asks. Every change to stats is followed by
 * `stats.changed()`, and every path that changes counts ends with a tab refresh.
 */
package fyi.coolapps.deathtoll;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

// Counts deaths and kills, and on Pro handles clever kills: the victim's record is reset,
// the killer credited, and a broadcast, rewards, a sound and lightning effects follow as
// configured. NPCs are ignored.
final class Deaths implements Listener {

    private final Deathtoll plugin;
    /**
     * The same tracker that `Clever.detect` queries for droppers, strikers, exploders, attackers
     * and smash hits.
     */
    private final Tracker tracker;

    Deaths(Deathtoll plugin, Tracker tracker) {
        this.plugin = plugin;
        this.tracker = tracker;
    }

    /**
     * At MONITOR priority the handler sees the final outcome of the death and only reads the
     * event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        if (Deathtoll.npc(victim)) {
            return;
        }
        Settings s = plugin.settings();
        Stats stats = plugin.stats();
        // One timestamp is used for every cooldown check and tracker lookup made for this death.
        long now = System.currentTimeMillis();
        // Deaths outside the covered worlds change nothing, not even the tab display.
        if (!s.worlds.applies(victim.getWorld().getName())) {
            return;
        }
        Player killer = victim.getKiller();
        if (killer != null && (killer.equals(victim) || Deathtoll.npc(killer))) {
            killer = null; // Killed by themself or by an NPC: no player kill.
        }
        Stats.Entry v = stats.of(victim.getUniqueId());
        // The name is stored with the stats so it can be looked up while the player is offline.
        stats.name(victim.getUniqueId(), victim.getName());
        boolean pvp = killer != null;
        // With Count.ALL every death counts. Otherwise only deaths that another player is credited
        // with count, and the streak is reset only when the death counts.
        if (s.deaths == Settings.Count.ALL || pvp) {
            v.deaths++;
            v.streak = 0;
            stats.changed();
        }
        if (pvp) {
            Stats.Entry k = stats.of(killer.getUniqueId());
            stats.name(killer.getUniqueId(), killer.getName());
            k.kills++;
            k.streak++;
            stats.changed();
        }
        if (plugin.pro() && s.clever) {
            // `v` already includes this death, so a clever reset below clears it along with the
            // rest.
            clever(victim, v, killer, now);
        }
        plugin.tab().refresh();
    }

    // Handles a clever kill, if this death is one; otherwise does nothing.
    private void clever(Player victim, Stats.Entry v, Player credited, long now) {
        Settings s = plugin.settings();
        Stats stats = plugin.stats();
        Clever.Result result = Clever.detect(victim, tracker, s, now);
        if (result == null) {
            return;
        }
        // The bypass permission both ignores a running cooldown and prevents a new one from being
        // set.
        boolean bypass = victim.hasPermission("deathtoll.bypass.cooldown");
        // While the victim's cooldown runs, a clever kill on them is ignored.
        if (!bypass && v.cooldownUntil > now) {
            return;
        }
        Player killer = Bukkit.getPlayer(result.killer);
        // An offline killer's name comes from the stored names.
        String killerName = killer != null ? killer.getName() : stats.nameOf(result.killer);
        // Kills, streak and the wiped counter are always updated. Deaths are cleared only with
        // Reset.BOTH.
        if (s.reset == Settings.Reset.BOTH) {
            v.deaths = 0;
        }
        v.kills = 0;
        v.streak = 0;
        v.wiped++;
        if (!bypass && s.cooldownMinutes > 0) {
            // For example, 15 minutes gives now + 900000 ms.
            v.cooldownUntil = now + s.cooldownMinutes * 60000L;
        }
        Stats.Entry k = stats.of(result.killer);
        k.clever++;
        // When the server's killer and the clever killer are the same player, `onDeath` already
        // added the kill and streak. Adding them again here would count the kill twice.
        if (credited == null || !credited.getUniqueId().equals(result.killer)) {
            k.kills++; // Counted here unless the ordinary kill already went
            k.streak++; // to the same player.
            if (killer != null) {
                stats.name(result.killer, killer.getName());
            }
        }
        stats.changed();
        // This localised type name fills {type} both in the broadcast and in reward commands.
        String type = plugin.messages().raw("type." + result.type.key);
        if (s.broadcast) {
            String custom = s.messages.get(result.type);
            // A per-type custom message from settings takes priority and uses '&' colour codes.
            // Otherwise the "clever.<key>" message is used with the three named values.
            String line = custom != null
                    ? ChatColor.translateAlternateColorCodes('&',
                    custom.replace("{victim}", victim.getName())
                            .replace("{killer}", killerName)
                            .replace("{type}", type))
                    : plugin.messages().raw("clever." + result.type.key,
                    "victim", victim.getName(), "killer", killerName, "type", type);
            // An empty message turns off the broadcast for that type.
            if (!line.isEmpty()) {
                // Sent on the next tick to the players in the victim's world, and logged.
                World world = victim.getWorld();
                Bukkit.getScheduler().runTask(plugin, new Runnable() {
                    @Override
                    public void run() {
                        for (Player p : world.getPlayers()) {
                            p.sendMessage(line);
                        }
                        plugin.getLogger().info(ChatColor.stripColor(line));
                    }
                });
            }
        }
        // A reward needs the killer online, because items go into their inventory.
        if (s.rewardEnabled && killer != null) {
            reward(killer, victim, result.type, type);
        }
        if (s.sound.enabled) {
            sound(victim, killer);
        }
        if (s.bolts > 0) {
            bolts(victim.getLocation(), s.bolts);
        }
    }

    // Lightning effects at the death spot, one every six ticks; one fewer when Thunderstruck
    // already strikes in this world.
    private void bolts(Location at, int total) {
        Location where = at.clone();
        // The location is copied so the scheduled strikes stay at the death spot. When the other
        // plugin also strikes in this world, one bolt fewer is made. For example, 3 becomes 2
        // strikes, at ticks 6 and 12, and 1 becomes none.
        int own = Bukkit.getPluginManager().isPluginEnabled("Thunderstruck") && thunderstruckStrikes(where.getWorld())
                ? total - 1 : total;
        for (int i = 0; i < own; i++) {
            Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
                @Override
                public void run() {
                    // Effect only: no damage, no fire.
                    if (where.getWorld() != null) {
                        where.getWorld().strikeLightningEffect(where);
                    }
                }
            }, 6L * (i + 1));
        }
    }

    // Whether Thunderstruck strikes lightning in this world, read from its own config.
    static boolean thunderstruckStrikes(World world) {
        Plugin ts = Bukkit.getPluginManager().getPlugin("Thunderstruck");
        if (ts == null || world == null) {
            return false;
        }
        try {
            FileConfiguration c = ts.getConfig();
            // An audience of NONE means that plugin never strikes. Missing keys default to the ALL
            // audience and the "except" mode.
            if ("NONE".equalsIgnoreCase(c.getString("lightning.audience", "ALL"))) {
                return false;
            }
            WorldRule.Mode mode = WorldRule.mode(c.getString("worlds.mode", "except"));
            // An unreadable mode falls back to EXCEPT, using the same `WorldRule` logic as this
            // plugin's own world setting.
            WorldRule rule = new WorldRule(mode == null ? WorldRule.Mode.EXCEPT : mode,
                    Settings.strings(c.get("worlds.list")));
            return rule.applies(world.getName());
        } catch (RuntimeException e) {
            // An unreadable config is taken to mean it strikes.
            return true;
        }
    }

    // Plays the clever-kill sound to the players the reach setting selects, and stops it
    // after the configured seconds. A sound that fails to play is logged and the rest skipped.
    private void sound(Player victim, Player killer) {
        Settings.Sound sound = plugin.settings().sound;
        List<Player> hearers = new ArrayList<>();
        Location at = victim.getLocation();
        // Each reach fills the list of players who hear the sound. INVOLVED adds the killer only
        // when online and not the victim.
        switch (sound.reach) {
            case SERVER:
                hearers.addAll(Bukkit.getOnlinePlayers());
                break;
            case WORLD:
                hearers.addAll(victim.getWorld().getPlayers());
                break;
            case INVOLVED:
                hearers.add(victim);
                if (killer != null && !hearers.contains(killer)) {
                    hearers.add(killer);
                }
                break;
            case BLOCKS:
                for (Player p : victim.getWorld().getPlayers()) {
                    // Distances are compared squared, so no square root is needed. For example, 16
                    // blocks gives 256. The cast to double comes before the multiplication so the
                    // product cannot overflow an int.
                    if (p.getLocation().distanceSquared(at) <= (double) sound.blocks * sound.blocks) {
                        hearers.add(p);
                    }
                }
                break;
            default:
                break;
        }
        for (Player p : hearers) {
            // Played at the death spot for BLOCKS reach, at each hearer otherwise.
            Location where = sound.reach == Settings.Reach.BLOCKS ? at : p.getLocation();
            try {
                p.playSound(where, sound.key, SoundCategory.MASTER, sound.volume, sound.pitch);
            } catch (RuntimeException e) {
                plugin.getLogger().warning("The sound " + sound.key + " could not be played: " + e.getMessage());
                // Returning here also skips scheduling the stop, since the sound key is the likely
                // failure for every hearer.
                return;
            }
        }
        // The stop runs after the seconds times 20 ticks, for example 3 s gives 60 ticks. It
        // reaches only hearers still online.
        if (sound.seconds > 0 && !hearers.isEmpty()) {
            Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
                @Override
                public void run() {
                    for (Player p : hearers) {
                        if (p.isOnline()) {
                            p.stopSound(sound.key, SoundCategory.MASTER);
                        }
                    }
                }
            }, 20L * sound.seconds);
        }
    }

    // The base reward for the type, plus a drawn prize if the draw gives one.
    private void reward(Player killer, Player victim, Clever.Type type, String typeName) {
        Settings.Reward reward = plugin.settings().rewardFor(type);
        give(reward, killer, victim, typeName);
        // The roll lies in [0, 1). A draw can give no prize, in which case only the base reward is
        // given.
        Settings.Reward prize = reward.draw(ThreadLocalRandom.current().nextDouble());
        if (prize != null) {
            give(prize, killer, victim, typeName);
        }
    }

    // Gives the items, dropping what does not fit, and runs the commands from the console
    // with {killer}, {victim} and {type} filled in.
    private void give(Settings.Reward reward, Player killer, Player victim, String typeName) {
        for (Settings.Item item : reward.items) {
            // `addItem` returns what did not fit, and that is dropped at the killer's feet.
            Map<Integer, ItemStack> left = killer.getInventory()
                    .addItem(new ItemStack(item.material, item.amount));
            for (ItemStack rest : left.values()) {
                killer.getWorld().dropItemNaturally(killer.getLocation(), rest);
            }
        }
        for (String command : reward.commands) {
            String filled = command.replace("{killer}", killer.getName())
                    .replace("{victim}", victim.getName())
                    .replace("{type}", typeName);
            // "ps " commands belong to ProtectionStones; skipped when it is not installed.
            if (filled.startsWith("ps ") && Bukkit.getPluginManager().getPlugin("ProtectionStones") == null) {
                plugin.getLogger().warning("Reward command needs ProtectionStones, which is not installed: " + filled);
                continue;
            }
            try {
                // Commands run as the console, so they are not limited by the killer's
                // permissions. A failure is logged and the remaining commands still run.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), filled);
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Reward command failed: " + filled + " (" + e.getMessage() + ")");
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        final Player p = event.getPlayer();
        // The name is recorded at once. The refresh waits a tick and is skipped if the player has
        // already left.
        plugin.stats().name(p.getUniqueId(), p.getName());
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                if (p.isOnline()) {
                    plugin.tab().refresh();
                }
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The refresh is put off to the next tick so it runs after the quit has been handled.
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                plugin.tab().refresh();
            }
        });
    }

    // Milliseconds left on the cooldown, at least 0.
    static long cooldownLeft(Stats.Entry e, long now) {
        // For example, a cooldown that ended 5000 ms ago gives 0, not -5000.
        return Math.max(0L, e.cooldownUntil - now);
    }

}
