/*
 * The /deathtoll command and its tab completion. Alone it says the version, the tier, the clever
 * kinds that are on and the subcommands the sender may use; stats and top read the ledger for
 * everyone, and reset, reload, worlds, license and telemetry, for deathtoll.admin, change or show
 * the plug-in's state. Every text comes from Messages, so both languages answer.
 */
package fyi.coolapps.deathtoll;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

// /deathtoll [stats|top|reset|reload|worlds|license|telemetry]
final class Commands implements CommandExecutor, TabCompleter {

    /**
     * The permission that opens every subcommand but stats and top; allowed, the overview and tab
     * completion all test it.
     */
    static final String ADMIN = "deathtoll.admin";

    /** The subcommands, in the order the overview lists them; the first two need no permission. */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "stats", "top", "reset", "reload", "worlds", "license", "telemetry");
    /**
     * The figures top can rank by, in the order tab completion offers them; top with no figure
     * uses kills.
     */
    private static final List<String> FIGURES = Arrays.asList("kills", "deaths", "ratio", "clever");

    /**
     * Every shared part (settings, messages, stats, licence, telemetry, tab) is fetched through
     * this at each use, so a reload's new settings and messages are seen at once.
     */
    private final Deathtoll plugin;

    Commands(Deathtoll plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No argument gives "", which is not a subcommand, so plain /deathtoll and an unknown word
        // both fall to the overview.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (!SUBCOMMANDS.contains(sub)) {
            overview(sender);
            return true;
        }
        // Checked before the switch, so no subcommand method tests the permission again.
        if (!allowed(sender, sub)) {
            say(sender, "cmd.no-permission");
            return true;
        }
        switch (sub) {
            case "stats": stats(sender, args); break;
            case "top": top(sender, args); break;
            case "reset": reset(sender, args); break;
            case "reload":
                plugin.reload();
                say(sender, "cmd.reloaded");
                break;
            case "worlds": worlds(sender, args); break;
            case "license": license(sender, args); break;
            // The contains check above leaves telemetry as the only word that can reach here.
            default: telemetry(sender); break;
        }
        // Always true, so the server never prints the command's usage line; every answer comes
        // from Messages.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> offered;
        // The first word lists only the subcommands this sender may run, so players without ADMIN
        // are never offered the admin ones.
        if (args.length == 1) {
            offered = new ArrayList<>();
            for (String sub : SUBCOMMANDS) {
                if (allowed(sender, sub)) offered.add(sub);
            }
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("stats")
                || args[0].equalsIgnoreCase("reset") && sender.hasPermission(ADMIN))) {
            // && binds tighter than ||, so stats offers names to anyone while reset offers them
            // only with ADMIN.
            offered = plugin.stats().knownNames();
        } else if (args.length == 2 && args[0].equalsIgnoreCase("top")) {
            offered = FIGURES;
        } else {
            return Collections.emptyList();
        }
        // Only what starts with what is typed so far, as clients expect.
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String s : offered) {
            // The match ignores case, so "a" finds "Alice"; a name listed twice is offered once.
            if (s.toLowerCase(Locale.ROOT).startsWith(typed) && !out.contains(s)) out.add(s);
        }
        return out;
    }

    private static boolean allowed(CommandSender sender, String sub) {
        // stats and top are open to all; every other word needs ADMIN.
        return sub.equals("stats") || sub.equals("top") || sender.hasPermission(ADMIN);
    }

    private void overview(CommandSender sender) {
        Messages m = plugin.messages();
        say(sender, "cmd.version", "version", plugin.version(), "tier", plugin.license().tier().label);
        List<String> kinds = new ArrayList<>();
        // Clever kills need Pro and clever.enabled, whatever the types say.
        if (plugin.pro() && plugin.settings().clever) {
            // Each kind shows under its "type.<key>" text in the sender's language, e.g.
            // "type.ANVIL".
            for (String key : plugin.settings().typesOn()) kinds.add(m.raw("type." + key));
        }
        say(sender, "cmd.clever", "kinds", kinds.isEmpty() ? m.raw("cmd.none") : String.join(", ", kinds));
        for (String sub : SUBCOMMANDS) {
            // Only usage lines the sender may run appear, matching what onCommand allows.
            if (allowed(sender, sub)) say(sender, "cmd.usage-" + sub);
        }
    }

    private void stats(CommandSender sender, String[] args) {
        UUID id;
        // A name argument wins, even from a player; only a console without a name gets the usage
        // line.
        if (args.length > 1) {
            id = plugin.stats().find(args[1]);
            if (id == null) {
                say(sender, "cmd.unknown-player", "name", args[1]);
                return;
            }
        } else if (sender instanceof Player) {
            id = ((Player) sender).getUniqueId();
        } else {
            say(sender, "cmd.usage-stats");
            return;
        }
        Stats.Entry e = plugin.stats().find(id);
        // A known player with no ledger entry yet shows as a fresh Entry rather than failing.
        if (e == null) e = new Stats.Entry();
        long left = Deaths.cooldownLeft(e, System.currentTimeMillis());
        say(sender, "cmd.stats", "name", plugin.stats().nameOf(id), "kills", e.kills, "deaths", e.deaths,
                "ratio", Stats.ratio(e), "streak", e.streak, "clever", e.clever);
        // A cooldown that is over or was never set (left of 0 or less) shows as "none".
        say(sender, "cmd.cooldown", "left", left > 0 ? Times.format(left) : plugin.messages().raw("cmd.none"));
    }

    private void top(CommandSender sender, String[] args) {
        // Lower-cased, so "Kills" ranks by kills.
        String figure = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "kills";
        if (!FIGURES.contains(figure)) {
            // Reached only when a second argument was given, since the default "kills" is always a
            // figure, so args[1] exists here; it is echoed as typed.
            say(sender, "cmd.unknown-figure", "figure", args[1]);
            return;
        }
        List<Map.Entry<UUID, Stats.Entry>> top = plugin.stats().top(figure, 10);
        say(sender, "cmd.top", "figure", figure);
        // The heading is sent even for an empty ledger, followed by the empty line.
        if (top.isEmpty()) say(sender, "cmd.top-empty");
        for (int i = 0; i < top.size(); i++) {
            Stats.Entry e = top.get(i).getValue();
            // ratio keeps Stats.ratio's text (e.g. "1.00"); the other figures print as whole
            // numbers through the (long) cast.
            String value = figure.equals("ratio") ? Stats.ratio(e)
                    : String.valueOf((long) Stats.value(e, figure));
            // Ranks count from 1, so the leader is "1.".
            say(sender, "cmd.top-line", "rank", i + 1, "name", plugin.stats().nameOf(top.get(i).getKey()),
                    "value", value);
        }
    }

    private void reset(CommandSender sender, String[] args) {
        if (args.length < 2) {
            say(sender, "cmd.usage-reset");
            return;
        }
        // Only names the ledger already knows can be wiped; an unknown one changes nothing.
        UUID id = plugin.stats().find(args[1]);
        if (id == null) {
            say(sender, "cmd.unknown-player", "name", args[1]);
            return;
        }
        Stats.Entry e = plugin.stats().of(id);
        e.kills = 0;
        e.deaths = 0;
        e.streak = 0;
        e.clever = 0;
        // A zero cooldownUntil also ends any clever-kill cooldown.
        e.cooldownUntil = 0;
        plugin.stats().changed();
        // The tab is redrawn at once so the zeros show without waiting for the next refresh.
        plugin.tab().refresh();
        say(sender, "cmd.reset", "name", e.name);
    }

    private void worlds(CommandSender sender, String[] args) {
        // "add" or "remove" with a world name edits the list; any other argument gives the usage
        // line; no argument only shows the rule.
        if (args.length >= 3 && (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))) {
            List<String> names = new ArrayList<>(plugin.settings().worlds.worlds);
            // Removing first means an add never duplicates a name and moves it to the end: [a,
            // arena] with add a gives [arena, a].
            names.remove(args[2]);
            if (args[1].equalsIgnoreCase("add")) names.add(args[2]);
            File file = new File(plugin.getDataFolder(), Deathtoll.CONFIG);
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                String changed = ConfigText.withWorlds(text, names);
                // A config.yml without a worlds list is left untouched on disk.
                if (changed == null) {
                    say(sender, "cmd.no-worlds-list");
                    return;
                }
                Files.write(file.toPath(), changed.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                say(sender, "cmd.not-written", "error", e.getMessage());
                return;
            }
            // Reloaded after the write, so the settings read below already hold the new list.
            plugin.reload();
        } else if (args.length > 1) {
            say(sender, "cmd.usage-worlds");
            return;
        }
        WorldRule rule = plugin.settings().worlds;
        say(sender, rule.mode == WorldRule.Mode.ONLY ? "cmd.worlds-only" : "cmd.worlds-except",
                "worlds", rule.worlds.isEmpty() ? plugin.messages().raw("cmd.none") : String.join(", ", rule.worlds));
    }

    private void license(CommandSender sender, String[] args) {
        License license = plugin.license();
        // Any word after license other than "deactivate" just shows the licence.
        if (args.length > 1 && args[1].equalsIgnoreCase("deactivate")) {
            say(sender, "cmd.deactivating");
            // The store may take seconds to answer; the config file is edited back on the main
            // thread.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // Up to 10 is passed to the store call; null means it agreed, otherwise the text
                // says why not.
                String failed = license.deactivate(10);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The key leaves config.yml and the shared copy whichever way the store
                    // answered; failed only picks the message.
                    plugin.writeKey("");
                    LicenseFolder.saveKey(plugin.licenseFolder(), "", Deathtoll.CONFIG);
                    if (failed == null) say(sender, "cmd.deactivated");
                    else say(sender, "cmd.deactivate-failed", "why", failed);
                });
            });
            return;
        }
        String key = plugin.licenseKey();
        long checked = license.lastCheck();
        say(sender, "cmd.license", "tier", license.tier().label, "why", license.why());
        // A blank key shows "none" and is never passed to License.mask; a lastCheck of 0 shows
        // "never", otherwise the check time as an Instant.
        say(sender, "cmd.license-key", "key", key.trim().isEmpty() ? plugin.messages().raw("cmd.none") : License.mask(key),
                "when", checked == 0 ? plugin.messages().raw("cmd.never") : String.valueOf(Instant.ofEpochMilli(checked)));
    }

    private void telemetry(CommandSender sender) {
        Telemetry t = plugin.telemetry();
        Messages m = plugin.messages();
        say(sender, "cmd.telemetry", "state", m.raw(t.running() ? "cmd.state-on" : "cmd.state-off"),
                "host", t.endpoint() == null ? m.raw("cmd.none") : t.endpoint().getHost(), "id", t.id());
        // A nextAt of 0 reads as "never"; any other value is shown as an Instant.
        say(sender, "cmd.telemetry-next", "when", t.nextAt() == 0 ? m.raw("cmd.never")
                : String.valueOf(Instant.ofEpochMilli(t.nextAt())));
        Telemetry.Last last = t.last();
        if (last == null) {
            say(sender, "cmd.telemetry-none");
        } else {
            // The result enum's name is lower-cased for display, next to the status number.
            say(sender, "cmd.telemetry-last", "when", Instant.ofEpochMilli(last.at), "result",
                    last.result.name().toLowerCase(Locale.ROOT), "status", last.status);
        }
        say(sender, "cmd.telemetry-payload", "payload", t.payload());
    }

    private void say(CommandSender sender, String key, Object... pairs) {
        // Every answer goes through Messages.raw, so a missing key shows as the key itself.
        sender.sendMessage(plugin.messages().raw(key, pairs));
    }
}
