/*
 * A plain server for running plug-ins without a game: the online players, three worlds (the
 * normal "world", "world_nether" and "world_the_end"), the scheduler, the plugin manager, the
 * main scoreboard, the console, the commands and permissions that plugin.yml files declare, and
 * the loopback HTTP stand-in for the outside services. It becomes Bukkit's server when made.
 *
 * Console lines (see line) play the game for players or run commands. Output goes to the given
 * stream: log lines as "[HH:mm:ss LEVEL]: [Plugin] message", what a player is sent as
 * "[NAME] text", both with colour codes stripped.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public final class StandInServer implements Server {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final SimpleFormatter MESSAGE = new SimpleFormatter();

    private record Cmd(PluginCommand command, String usage, String permission) { }

    final File folder;
    private final PrintStream out;
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    final Scheduler scheduler = new Scheduler(this);
    private final Plugins plugins = new Plugins(this);
    private final Board board = new Board();
    private final ConsoleCommandSender console = new Console();
    private final Spigot spigot = new Spigot();
    private final Map<String, Cmd> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissions = new ConcurrentHashMap<>();
    private final Map<String, String> pointed = new LinkedHashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final Http http;
    private final Handler logs = new Handler() {
        @Override
        public void publish(LogRecord r) {
            log(r.getLevel(), "[" + r.getLoggerName() + "] " + MESSAGE.formatMessage(r), r.getThrown());
        }

        @Override public void flush() { }
        @Override public void close() { }
    };
    private boolean stopped;

    /** A server living in the folder (plug-in data under plugins/), printing to out. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder.getAbsoluteFile().toPath().normalize().toFile();
        this.out = out;
        for (World.Environment e : World.Environment.values()) {
            String name = e == World.Environment.NORMAL ? "world" : "world_" + e.name().toLowerCase(Locale.ROOT);
            worlds.put(name, new StandInWorld(this, name, e));
        }
        Bukkit.setServer(this);
        try {
            http = new Http(this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The plug-in's outside services, unless the caller points them elsewhere already.
        String base = "http://127.0.0.1:" + http.port();
        point("deathtoll.polarOrg", "standin-org");
        point("deathtoll.polarBase", base + Http.LICENCE_PATH);
        point("deathtoll.telemetryUrl", base + Http.STATS_PATH);
        plugins.add(new Placeholders(new File(this.folder, "plugins/PlaceholderAPI"), logger("PlaceholderAPI")));
    }

    private void point(String property, String value) {
        if (System.getProperty(property) == null) {
            System.setProperty(property, value);
            pointed.put(property, value);
        }
    }

    /** Loads a plug-in jar in a class loader of its own. */
    public Plugin load(File jar) {
        URLClassLoader loader;
        try {
            loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        loaders.add(loader);
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException(jar + " has no plugin.yml");
        }
        return plugins.load(loader, yml);
    }

    /** Loads the plug-in whose plugin.yml and classes the loader holds, such as a test class path. */
    public Plugin load(ClassLoader loader) {
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException("The class loader has no plugin.yml");
        }
        return plugins.load(loader, yml);
    }

    /** A plug-in that is only present under this name, with plugins/NAME/config.yml as its config. */
    public Plugin load(String name) {
        Present p = new Present(name, new File(folder, "plugins/" + name), logger(name));
        plugins.add(p);
        return p;
    }

    /** Enables the plug-ins loaded and not yet enabled, PlaceholderAPI first. */
    public void enable() {
        plugins.enableAll();
        log(Level.INFO, "Done: the stand-in server is running. Type \"help\" for help.", null);
    }

    /** The online player of that name, in any case, or null. */
    public StandInPlayer player(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public StandInWorld world() { return world("world"); }

    /** "world", "world_nether" or "world_the_end"; null for any other name. */
    public StandInWorld world(String name) { return worlds.get(name); }

    /** Lets ticks pass: the scheduler's due tasks run on this thread. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /**
     * One console line, as typed, and then one tick (a "tick N" line lets exactly N pass). The
     * lines: join, quit and op NAME; as NAME COMMAND...; hit ATTACKER VICTIM; die VICTIM CAUSE
     * [KILLER]; tab; tick N; complete TEXT; help; stop; anything else is a command.
     */
    public void line(String line) {
        String text = line.trim();
        String[] w = text.split("\\s+");
        String arg = w.length > 1 ? w[1] : null;
        switch (text.isEmpty() ? "" : w[0].toLowerCase(Locale.ROOT)) {
            case "" -> { }
            case "join" -> join(arg);
            case "quit" -> quit(arg);
            case "op" -> {
                if (arg != null) {
                    ops.add(offlineId(arg));
                    say(arg + " is an operator now.");
                }
            }
            case "as" -> {
                StandInPlayer p = online(arg);
                if (p != null && w.length > 2) {
                    dispatchCommand(p, text.split("\\s+", 3)[2]);
                }
            }
            case "hit" -> hit(online(arg), w.length > 2 ? online(w[2]) : null);
            case "die" -> die(online(arg), w.length > 2 ? w[2] : "", w.length > 3 ? w[3] : null);
            case "tab" -> tab();
            case "tick" -> {
                tick(w.length > 1 && w[1].matches("\\d{1,7}") ? Integer.parseInt(w[1]) : 1);
                return;
            }
            case "complete" -> { // what the command's tab completer offers for the text, kept as typed
                String[] words = line.stripLeading().substring(w[0].length()).stripLeading().split(" ", -1);
                Cmd cmd = commands.get(words[0].toLowerCase(Locale.ROOT));
                say(cmd == null ? "Unknown command." : String.valueOf(cmd.command.tabComplete(console, words[0],
                        Arrays.copyOfRange(words, 1, words.length))));
            }
            case "help" -> say("join|quit|op NAME, as NAME COMMAND, hit ATTACKER VICTIM, die VICTIM CAUSE [KILLER],"
                    + " tab, tick N, complete COMMAND, stop, papi parse NAME TEXT, " + commands.keySet());
            case "stop" -> {
                stop();
                return;
            }
            default -> dispatchCommand(console, text);
        }
        tick(1);
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = name == null ? null : player(name);
        if (p == null) {
            say("No player named " + name + " is online.");
        }
        return p;
    }

    private void join(String name) {
        if (name == null || player(name) != null) {
            say(name == null ? "Usage: join NAME" : name + " is online already.");
            return;
        }
        StandInPlayer p = new StandInPlayer(this, name, world().spawn());
        online.add(p);
        log(Level.INFO, name + " joined the game", null);
        plugins.callEvent(new PlayerJoinEvent(p, name + " joined the game"));
    }

    private void quit(String name) {
        StandInPlayer p = online(name);
        if (p != null) {
            plugins.callEvent(new PlayerQuitEvent(p, name + " left the game"));
            online.remove(p);
            log(Level.INFO, p.getName() + " left the game", null);
        }
    }

    /** A melee hit; once no listener cancels it, it is the victim's last damage cause. */
    private void hit(StandInPlayer attacker, StandInPlayer victim) {
        if (attacker != null && victim != null) {
            EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(attacker, victim, DamageCause.ENTITY_ATTACK, 1.0);
            plugins.callEvent(e);
            if (!e.isCancelled()) {
                victim.setLastDamageCause(e);
            }
        }
    }

    private void die(StandInPlayer victim, String causeName, String killerName) {
        DamageCause cause = Arrays.stream(DamageCause.values())
                .filter(c -> c.name().equalsIgnoreCase(causeName)).findFirst().orElse(null);
        StandInPlayer killer = killerName == null ? null : online(killerName);
        if (victim == null || killerName != null && killer == null) {
            return;
        }
        if (cause == null) {
            say("Unknown damage cause: " + causeName);
            return;
        }
        // The void kills only below the floor, so the victim goes there first.
        Location at = victim.getLocation();
        if (cause == DamageCause.VOID && at.getY() >= at.getWorld().getMinHeight()) {
            victim.teleport(new Location(at.getWorld(), at.getX(), at.getWorld().getMinHeight() - 10, at.getZ()));
        }
        victim.setLastDamageCause(killer == null ? new EntityDamageEvent(victim, cause, 20)
                : new EntityDamageByEntityEvent(killer, victim, cause, 20));
        victim.setKiller(killer);
        String what = cause.name().toLowerCase(Locale.ROOT);
        String message = killer == null ? victim.getName() + " died (" + what + ")"
                : victim.getName() + " was killed by " + killer.getName() + " (" + what + ")";
        PlayerDeathEvent e = new PlayerDeathEvent(victim, new ArrayList<>(), 0, message);
        plugins.callEvent(e);
        log(Level.INFO, e.getDeathMessage(), null);
        // Respawned at once.
        victim.teleport(world().spawn());
        victim.setFallDistance(0);
    }

    /** The player list as a client shows it: header, entries ordered by team then name, footer. */
    private void tab() {
        if (online.isEmpty()) {
            say("No players are online.");
            return;
        }
        Board.Obj scores = board.slots.get(DisplaySlot.PLAYER_LIST);
        List<StandInPlayer> list = new ArrayList<>(online);
        list.sort(Comparator.comparing((StandInPlayer p) -> {
            Team t = board.getEntryTeam(p.getName());
            return t == null ? "" : t.getName();
        }).thenComparing(StandInPlayer::getName, String.CASE_INSENSITIVE_ORDER));
        StandInPlayer viewer = online.get(0); // the plug-ins here give everyone the same header
        List<String> lines = new ArrayList<>(viewer.header.isEmpty() ? List.of() : List.of(viewer.header.split("\n", -1)));
        for (StandInPlayer p : list) {
            String name = ChatColor.stripColor(p.getPlayerListName()).stripTrailing();
            lines.add(scores == null ? name : name + " " + scores.scores.getOrDefault(p.getName(), 0));
        }
        lines.addAll(viewer.footer.isEmpty() ? List.of() : List.of(viewer.footer.split("\n", -1)));
        lines.forEach(l -> print(ChatColor.stripColor(l).stripTrailing()));
    }

    /** Waits a few seconds for running asynchronous tasks, then disables the plug-ins and ends. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        scheduler.await(5000);
        plugins.disableAll();
        scheduler.shutdown();
        http.stop();
        pointed.forEach((k, v) -> {
            if (v.equals(System.getProperty(k))) {
                System.clearProperty(k);
            }
        });
        for (URLClassLoader l : loaders) {
            try {
                l.close();
            } catch (IOException e) { // only a file handle left open
            }
        }
        log(Level.INFO, "Stopped.", null);
    }

    // --- commands and permissions

    void command(String label, PluginCommand command, String usage, String permission) {
        commands.put(label.toLowerCase(Locale.ROOT), new Cmd(command, usage, permission));
    }

    void permission(String name, String def) {
        permissions.put(name.toLowerCase(Locale.ROOT), def.toLowerCase(Locale.ROOT));
    }

    /** By plugin.yml's default; a permission no plug-in declares is for operators only. */
    boolean permitted(String permission, boolean op) {
        String def = permissions.get(permission.toLowerCase(Locale.ROOT));
        return def == null || def.equals("op") ? op
                : def.equals("not op") || def.equals("!op") ? !op : def.equals("true");
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String text = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = text.split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (label.equals("papi")) {
            papi(sender, args);
            return true;
        }
        Cmd cmd = commands.get(label);
        if (cmd == null || !cmd.command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"help\" for help.");
            return false;
        }
        if (cmd.permission != null && !sender.hasPermission(cmd.permission)) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }
        try {
            if (!cmd.command.execute(sender, label, args) && !cmd.usage.isEmpty()) {
                sender.sendMessage(cmd.usage.replace("<command>", label));
            }
        } catch (RuntimeException e) {
            log(Level.SEVERE, "Unhandled exception running /" + text + " of " + cmd.command.getPlugin().getName(), e);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while running this command.");
        }
        return true;
    }

    /** PlaceholderAPI's own command, of which only "parse NAME TEXT..." is here. */
    private void papi(CommandSender sender, String[] args) {
        if (!sender.isOp()) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
        } else if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("Usage: papi parse NAME TEXT...");
        } else {
            StandInPlayer p = player(args[1]);
            if (p == null) { // known by the UUID the name has, though not online
                p = new StandInPlayer(this, args[1], world().spawn());
            }
            Placeholders papi = (Placeholders) plugins.getPlugin("PlaceholderAPI");
            sender.sendMessage(papi.fill(p, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        }
    }

    // --- output

    Logger logger(String name) {
        Logger l = new Logger(name, null) {
        };
        l.setUseParentHandlers(false);
        l.addHandler(logs);
        return l;
    }

    void log(Level level, String text, Throwable thrown) {
        String tag = level == Level.SEVERE ? "SEVERE" : level == Level.WARNING ? "WARN" : "INFO";
        synchronized (out) {
            out.println("[" + TIME.format(LocalTime.now()) + " " + tag + "]: " + ChatColor.stripColor(text));
            if (thrown != null) {
                thrown.printStackTrace(out);
            }
        }
    }

    void print(String line) { out.println(line); }
    private void say(String text) { console.sendMessage(text); }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { log(Level.INFO, message, null); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isOp() { return true; }
        @Override public String getName() { return "CONSOLE"; }
    }

    // --- Server

    @Override public String getName() { return "StandIn"; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    @Override public int getPort() { return 25565; }
    @Override public int getMaxPlayers() { return 20; }

    @Override
    public boolean getOnlineMode() {
        return false; // offline mode: UUIDs come from the names
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(online); }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public ScoreboardManager getScoreboardManager() { return board; }
    @Override public Spigot spigot() { return spigot; }
}
