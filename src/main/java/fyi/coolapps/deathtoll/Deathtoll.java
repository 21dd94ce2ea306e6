/*
 * The plug-in's main class, which the server starts. onEnable writes the default config, reads
 * the settings and the language, logs the banner, loads the stats, sets up the licence, registers
 * the listeners, the command and the PlaceholderAPI expansion, and draws the tab; onDisable saves
 * the stats, stops the telemetry and hands the tab back. The other classes reach the shared parts
 * through the getters here, and prefix, cell and ping give Tab what other plug-ins show.
 */
package fyi.coolapps.deathtoll;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Deathtoll: kills, deaths and clever kills, in the tab list and in placeholders. */
public final class Deathtoll extends JavaPlugin {

    /** The config key that holds the licence key, and the file it is in. */
    static final String CONFIG = "config.yml";

    /** A placeholder that PlaceholderAPI left as typed. */
    private static final Pattern UNFILLED = Pattern.compile("%[^%\\s]+%");

    /** The license.key line of config.yml, which only the license section has. */
    private static final Pattern KEY_LINE = Pattern.compile("(?m)^(\\s+key\\s*:).*$");

    private Settings settings;
    private Messages messages;
    private Stats stats;
    private final Tab tab = new Tab(this);
    private License license;
    private File licenseFolder;
    private Telemetry telemetry;

    @Override
    public void onEnable() {
        // Known before the write, so that a config.yml written anew can get its key back below.
        boolean fresh = !new File(getDataFolder(), CONFIG).isFile();
        saveDefaultConfig();
        settings = Settings.load(getConfig(), getLogger());
        messages = new Messages(settings.language);

        // The licence's cached record is read before the banner, which names the tier; the check
        // with the store comes after, off the main thread.
        licenseFolder = LicenseFolder.prepare(getDataFolder(), "deathtoll", getLogger(), "license.properties");
        license = new License(licenseFolder, getLogger(), version());
        license.words(key -> messages.text(key));
        String key = licenseKey();
        if (fresh && key.trim().isEmpty()) {
            String saved = LicenseFolder.savedKey(licenseFolder);
            if (!saved.isEmpty() && writeKey(saved)) {
                getLogger().info("config.yml was written anew: its license.key is back from "
                        + LicenseFolder.shown(licenseFolder) + ".");
                key = saved;
            }
        } else {
            LicenseFolder.saveKey(licenseFolder, key, CONFIG);
        }
        license.load(key);
        String tier = license.tier().label;
        getLogger().info(settings.banner ? Banner.art(version(), tier)
                : Banner.line(version(), tier, Banner.consoleIsUtf8()));

        stats = new Stats(new File(getDataFolder(), "stats.yml"), getLogger());
        stats.load();
        // Every minute, so a crash loses at most a minute of counts.
        Bukkit.getScheduler().runTaskTimer(this, () -> stats.saveIfDirty(), 1200L, 1200L);
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::checkLicense, 0L, License.EVERY / 50L);

        Tracker tracker = new Tracker();
        telemetry = new Telemetry(this, getDataFolder());
        Bukkit.getPluginManager().registerEvents(tracker, this);
        Bukkit.getPluginManager().registerEvents(new Deaths(this, tracker), this);
        Bukkit.getPluginManager().registerEvents(telemetry, this);
        Commands commands = new Commands(this);
        PluginCommand command = getCommand("deathtoll");
        command.setExecutor(commands);
        command.setTabCompleter(commands);
        if (papi()) {
            new PapiExpansion(this).register();
        }
        telemetry.setEnabled(settings.telemetry);
        tab.refresh();
    }

    @Override
    public void onDisable() {
        // Null when enabling failed early; the server still disables the plug-in.
        if (stats != null) {
            stats.save();
        }
        if (telemetry != null) {
            telemetry.stop();
        }
        tab.clear();
    }

    /** Reads config.yml and the language again; a changed key is checked with the store. */
    void reload() {
        String before = License.normalize(licenseKey());
        reloadConfig();
        settings = Settings.load(getConfig(), getLogger());
        messages = new Messages(settings.language);
        String key = licenseKey();
        LicenseFolder.saveKey(licenseFolder, key, CONFIG);
        if (!License.normalize(key).equals(before)) {
            Bukkit.getScheduler().runTaskAsynchronously(this, this::checkLicense);
        }
        telemetry.setEnabled(settings.telemetry);
        tab.refresh();
    }

    /** Asks the store about the key in config.yml, and logs what it said. */
    private void checkLicense() {
        getLogger().info(license.check(licenseKey(), "Deathtoll on port " + Bukkit.getServer().getPort(), 10));
    }

    /** The key as config.yml has it, "" for none. */
    String licenseKey() {
        return getConfig().getString("license.key", "");
    }

    /**
     * Writes this key into config.yml's license.key line, keeping every other line and comment,
     * and reads the file again. False when the file has no such line or cannot be written.
     */
    boolean writeKey(String key) {
        File file = new File(getDataFolder(), CONFIG);
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Matcher m = KEY_LINE.matcher(text);
            if (!m.find()) {
                return false;
            }
            String quoted = "\"" + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            text = text.substring(0, m.start()) + m.group(1) + " " + quoted + text.substring(m.end());
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            getLogger().warning("config.yml could not be written: " + e.getMessage());
            return false;
        }
        reloadConfig();
        return true;
    }

    /** NPC plug-ins mark their fake players with this metadata. */
    static boolean npc(Player player) {
        return player.hasMetadata("NPC");
    }

    static boolean papi() {
        return Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }

    String version() {
        return getDescription().getVersion();
    }

    Settings settings() {
        return settings;
    }

    Stats stats() {
        return stats;
    }

    Tab tab() {
        return tab;
    }

    Messages messages() {
        return messages;
    }

    License license() {
        return license;
    }

    File licenseFolder() {
        return licenseFolder;
    }

    Telemetry telemetry() {
        return telemetry;
    }

    /** Clever kills and the other paid features are on. */
    boolean pro() {
        return license.pro();
    }

    String language() {
        return settings.language;
    }

    /** The tier's id: free, pro or pro_lifetime. */
    String licenseTier() {
        return license.tier().id;
    }

    /**
     * What another tab plug-in shows before the line, for Tab to measure: with tab.prefix auto,
     * TAB's own prefix placeholder.
     */
    String prefix(Player p) {
        return fill(p, settings.prefix.equalsIgnoreCase("auto") ? "%tab_tabprefix%" : settings.prefix);
    }

    /**
     * A clan or rank column's text for this player. A bare word names the plug-in whose primary
     * group is shown, as the default luckperms does.
     */
    String cell(Player p, String source) {
        String s = source.trim();
        if (!s.isEmpty() && !s.contains("%")) {
            s = "%" + s.toLowerCase(Locale.ROOT) + "_primary_group_name%";
        }
        String text = ChatColor.translateAlternateColorCodes('&', fill(p, s));
        // A clan plug-in writes a word such as "Not in a team" for players without a clan.
        for (String none : settings.none) {
            if (none.equalsIgnoreCase(ChatColor.stripColor(text).trim())) {
                return "";
            }
        }
        return text;
    }

    int ping(Player p) {
        return p.getPing();
    }

    /** The source filled through PlaceholderAPI; "" when empty, without it, or left unfilled. */
    private static String fill(Player p, String source) {
        if (source.isEmpty() || !papi()) {
            return "";
        }
        String out = PapiExpansion.fill(p, source);
        return out == null || UNFILLED.matcher(out).find() ? "" : out;
    }
}
