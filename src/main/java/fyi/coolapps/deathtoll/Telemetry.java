/*
 * Builds an anonymous JSON usage report and posts it to a validated HTTPS endpoint on a repeating
 * timer. The constructor loads or creates a random installation id in identity.properties and
 * seeds the seen map with players already online, and onJoin keeps that map current. setEnabled
 * schedules tick on the server scheduler, and stop cancels it. Each tick builds the payload from
 * server state, then hands the blocking POST to an asynchronous task. send stores the outcome in
 * last, which the getters expose together with nextAt and running.
 */
package fyi.coolapps.deathtoll;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Anonymous usage statistics. While enabled, a short report of the fields in {@link #FIELDS} is
 * sent to the endpoint about a minute after start and then once an hour; a one-time notice is
 * logged the first time it is turned on. No field names a player.
 */
final class Telemetry implements Listener {

    /**
     * Sent first as the "schema" field, and written unquoted because it is a number.
     */
    static final int SCHEMA = 1;
    static final String PLUGIN = "deathtoll";
    static final String DEFAULT_ENDPOINT = "https://stats.example/api/telemetry";

    /**
     * 1200 ticks at 20 per second is 60 s, which matches the 60000 ms estimate that setEnabled
     * stores in nextAt.
     */
    static final long FIRST_DELAY_TICKS = 1200L;   // a minute after start
    /**
     * 72000 / 20 = 3600 s, which matches the 3600000 ms that tick adds to nextAt.
     */
    static final long INTERVAL_TICKS = 72000L;     // then once an hour (20 ticks = 1 second)
    /**
     * Window for players24h: an entry exactly this old no longer counts.
     */
    static final long DAY_MILLIS = 86400000L;

    /** The payload fields, in the order they are sent. */
    static final List<String> FIELDS = Collections.unmodifiableList(Arrays.asList(
            "schema", "id", "plugin", "plugin_version", "server_software", "minecraft_version",
            "java_version", "os_name", "os_arch", "server_port", "players_online", "players_max",
            "players_24h", "language", "license_tier", "license_provider", "license_key_id",
            "uptime_minutes"));

    /** Outcome of the last attempt. */
    enum Result { DELIVERED, REFUSED, NETWORK, SKIPPED }

    /**
     * Immutable record of one attempt: its time in epoch ms, the outcome, the HTTP status (0 when
     * no response was read, as for SKIPPED and NETWORK) and the body (empty for SKIPPED).
     */
    static final class Last {
        final long at;
        final Result result;
        final int status;
        final String json;

        Last(long at, Result result, int status, String json) {
            this.at = at;
            this.result = result;
            this.status = status;
            this.json = json;
        }
    }

    private final Deathtoll plugin;
    private final URI endpoint;            // null: the configured endpoint was refused
    /**
     * Holds telemetry-id and telemetry-notice-shown, and is written back to identityFile by
     * saveIdentity whenever either changes.
     */
    private final Properties identity = new Properties();
    private final File identityFile;
    /**
     * Player UUID to last join time in epoch ms; a rejoin overwrites the time, so each player is
     * counted at most once.
     */
    private final Map<UUID, Long> seen = new ConcurrentHashMap<>();
    /**
     * Non-null exactly while a timer is scheduled; running() and setEnabled's early return depend
     * on this.
     */
    private BukkitTask task;
    /**
     * Estimated wall-clock time of the next report, or 0 while stopped.
     */
    private long nextAt;
    /**
     * Written by send on an asynchronous task; volatile so readers on other threads see the newest
     * record. It is null until the first attempt.
     */
    private volatile Last last;

    Telemetry(Deathtoll plugin, File dataFolder) {
        this.plugin = plugin;
        // A system property can replace the default; if it fails validation, endpoint is null and
        // setEnabled never schedules anything.
        this.endpoint = endpoint(System.getProperty("deathtoll.telemetryUrl", DEFAULT_ENDPOINT));

        this.identityFile = new File(dataFolder, "identity.properties");
        if (identityFile.exists()) {
            // An unreadable file is ignored; the id check below then replaces a missing or partial
            // id.
            try (InputStream in = new FileInputStream(identityFile)) {
                identity.load(in);
            } catch (IOException ignored) {
            }
        }
        // A missing or malformed id (uppercase hex also fails this lowercase pattern) is replaced
        // by a random one and saved at once, so the id stays the same across restarts.
        if (!UUID_TEXT.matcher(identity.getProperty("telemetry-id", "")).matches()) {
            identity.setProperty("telemetry-id", UUID.randomUUID().toString());
            saveIdentity();
        }

        // Players already online count as seen now.
        long now = System.currentTimeMillis();
        // Players online at construction time never fire a join event, so without this they would
        // be missing from players_24h.
        for (Player p : Bukkit.getOnlinePlayers()) {
            seen.put(p.getUniqueId(), now);
        }
    }

    private static final Pattern UUID_TEXT = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /** Accepts only https, or http on loopback, with a host and no user info, query or fragment;
     *  anything else gives null. */
    static URI endpoint(String raw) {
        try {
            // null becomes "", which has no host and so yields null; any parse failure is caught
            // below.
            URI u = new URI(raw == null ? "" : raw.trim());
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            if (host.isEmpty() || u.getRawUserInfo() != null
                    || u.getRawQuery() != null || u.getRawFragment() != null) {
                return null;
            }
            boolean loopback = host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]");
            return scheme.equals("https") || (scheme.equals("http") && loopback) ? u : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void saveIdentity() {
        try {
            // The result of mkdirs is not checked; a missing folder shows up as an IOException
            // from the stream, which is logged below.
            identityFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(identityFile)) {
                identity.store(out, "Deathtoll: random identifiers of this installation."
                        + " telemetry-id names the usage report; quote it to have its data deleted.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save identity.properties: " + e.getMessage());
        }
    }

    String id() {
        return identity.getProperty("telemetry-id");
    }

    URI endpoint() {
        return endpoint;
    }

    boolean running() {
        return task != null;
    }

    long nextAt() {
        return nextAt;
    }

    Last last() {
        return last;
    }

    /**
     * Turning off, or turning on with a refused endpoint, goes through stop, so no timer survives
     * either case.
     */
    void setEnabled(boolean on) {
        if (!on || endpoint == null) {
            stop();
            return;
        }
        // Already scheduled: enabling again, for example on a reload, does not add a second timer.
        if (task != null) {
            return;
        }
        // The notice is logged once per installation because the flag is persisted before the
        // timer starts.
        if (!"true".equals(identity.getProperty("telemetry-notice-shown"))) {
            plugin.getLogger().info("Anonymous usage statistics are on: about a minute after start"
                    + " and then once an hour this server sends " + endpoint.getHost()
                    + " a short report (plugin, server, Minecraft and Java versions, player"
                    + " counts, the license tier), never player names, UUIDs or IPs."
                    + " /deathtoll telemetry shows it. To turn it off, set telemetry.enabled"
                    + " to false in config.yml and run /deathtoll reload.");
            identity.setProperty("telemetry-notice-shown", "true");
            saveIdentity();
        }
        nextAt = System.currentTimeMillis() + 60000L;
        // The scheduler runs tick on the main server thread, so the Bukkit reads in payload happen
        // there.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick,
                FIRST_DELAY_TICKS, INTERVAL_TICKS);
    }

    void stop() {
        // With no task this only resets the fields, so calling it repeatedly does no harm.
        if (task != null) {
            task.cancel();
        }
        task = null;
        nextAt = 0L;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        seen.put(e.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    /** Distinct players on within the last 24 hours; prunes older entries as it counts. */
    int players24h(long now) {
        // Example: with now = 100000000, an entry at 13600000 is exactly 86400000 old and is
        // removed, while one at 13600001 is counted.
        int n = 0;
        for (Iterator<Long> it = seen.values().iterator(); it.hasNext(); ) {
            if (now - it.next() >= DAY_MILLIS) {
                it.remove();
            } else {
                n++;
            }
        }
        return n;
    }

    // ==================== report

    private void tick() {
        // Updated before anything can fail, so even a skipped run moves the estimate forward an
        // hour.
        nextAt = System.currentTimeMillis() + 3600000L;
        final String json;
        // If building the payload throws, nothing is sent and last records SKIPPED with status 0.
        try {
            json = payload();
        } catch (RuntimeException e) {
            last = new Last(System.currentTimeMillis(), Result.SKIPPED, 0, "");
            return;
        }
        // The POST blocks for up to its read timeout; keep it off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> send(json));
    }

    /** Builds the exact document sent. */
    String payload() {
        Server s = Bukkit.getServer();
        // Insertion order is kept, so the keys go out in the order listed in FIELDS.
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("schema", SCHEMA);
        o.put("id", id());
        o.put("plugin", PLUGIN);
        o.put("plugin_version", "0.1.1");
        o.put("server_software", text(serverSoftware(s)));
        o.put("minecraft_version", text(minecraftVersion(Bukkit.getBukkitVersion())));
        o.put("java_version", text(System.getProperty("java.version", "")));
        o.put("os_name", text(System.getProperty("os.name", "")));
        o.put("os_arch", text(System.getProperty("os.arch", "")));
        // A negative port or player limit is reported as 0.
        o.put("server_port", Math.max(0, s.getPort()));
        o.put("players_online", Bukkit.getOnlinePlayers().size());
        o.put("players_max", Math.max(0, s.getMaxPlayers()));
        o.put("players_24h", players24h(System.currentTimeMillis()));
        o.put("language", plugin.language());
        String tier = plugin.licenseTier();
        o.put("license_tier", tier);
        // Every tier other than "free" reports the same fixed provider string.
        o.put("license_provider", tier.equals("free") ? "none" : "polar");
        // Always JSON null.
        o.put("license_key_id", null);
        // Integer division truncates: 119999 ms of uptime reports 1 minute.
        o.put("uptime_minutes", ManagementFactory.getRuntimeMXBean().getUptime() / 60000L);
        return json(o);
    }

    private void send(String json) {
        Result result;
        int status = 0;
        HttpURLConnection c = null;
        try {
            // endpoint cannot be null here, because tick is only scheduled when it passed
            // validation.
            c = (HttpURLConnection) new URL(endpoint.toString()).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "Deathtoll/0.1.1 (stats.example)");
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the char count; "é", for example, takes 2
            // bytes.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            // Any 2xx code counts as delivered (204 / 100 == 2). A 404 or 500 is REFUSED. An
            // IOException, including a timeout, leaves status at 0 and gives NETWORK.
            status = c.getResponseCode();
            result = status / 100 == 2 ? Result.DELIVERED : Result.REFUSED;
        } catch (IOException e) {
            result = Result.NETWORK;
        } finally {
            if (c != null) {
                // Runs on every path, including failures, so the connection is always released.
                c.disconnect();
            }
        }
        // The body is kept whatever the outcome, so last shows exactly what was sent or attempted.
        last = new Last(System.currentTimeMillis(), result, status, json);
    }

    // ==================== pure helpers

    /** Spigot builds may report "CraftBukkit"; the Spigot config class tells them apart. */
    static String serverSoftware(Server s) {
        String name;
        try {
            name = s.getName();
        } catch (RuntimeException e) {
            // A throwing getName is treated the same as an empty name.
            name = null;
        }
        boolean spigot;
        try {
            // initialize=false only checks that the class exists without running its static setup,
            // and the server's own class loader is the one searched.
            Class.forName("org.spigotmc.SpigotConfig", false, s.getClass().getClassLoader());
            spigot = true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
            spigot = false;
        }
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) {
            // Examples: "CraftBukkit" with the class present gives "Spigot", "Paper" stays
            // "Paper", and an empty name without the class gives "".
            return spigot ? "Spigot" : "";
        }
        return n.equalsIgnoreCase("CraftBukkit") && spigot ? "Spigot" : n;
    }

    /** "1.21.4-R0.1-SNAPSHOT" to "1.21.4". */
    static String minecraftVersion(String bukkitVersion) {
        if (bukkitVersion == null) {
            return "";
        }
        int dash = bukkitVersion.indexOf('-');
        // dash > 0 returns the whole string when there is no dash or a leading one: "1.20" stays
        // "1.20".
        return dash > 0 ? bukkitVersion.substring(0, dash) : bukkitVersion;
    }

    /** Strips control characters that would corrupt the payload, and caps the length. */
    static String text(String s) {
        StringBuilder b = new StringBuilder();
        String t = s == null ? "" : s.trim();
        // Trimmed first; control characters are dropped and do not count toward the 64 characters
        // kept.
        for (int i = 0; i < t.length() && b.length() < 64; i++) {
            if (!Character.isISOControl(t.charAt(i))) {
                b.append(t.charAt(i));
            }
        }
        return b.toString();
    }

    /** A minimal JSON object writer: null, numbers and booleans as they are, anything else as a
     *  quoted string. */
    static String json(Map<String, Object> o) {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (!first) {
                b.append(',');
            }
            first = false;
            quote(b, e.getKey()).append(':');
            Object v = e.getValue();
            if (v == null) {
                b.append("null");
            } else if (v instanceof Number || v instanceof Boolean) {
                // Written through toString, so Integer 18 becomes 18 and Long 5 becomes 5.
                b.append(v);
            } else {
                quote(b, String.valueOf(v));
            }
        }
        return b.append('}').toString();
    }

    private static StringBuilder quote(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"');
    }
}
