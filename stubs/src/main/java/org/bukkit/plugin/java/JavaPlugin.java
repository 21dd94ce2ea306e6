/*
 * Stand-in for the Bukkit API's JavaPlugin: the base of a plug-in's main class. The server makes
 * it with the no-argument constructor, hands it its description, folder, logger and commands
 * through init, then switches it on and off with setEnabled. config.yml is read from the data
 * folder on first use; saveDefaultConfig copies the one packed with the plug-in.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Called once by the server right after construction; commands are keyed by lower-case name. */
    public final void init(PluginDescriptionFile description, File dataFolder, Logger logger,
            Map<String, PluginCommand> commands) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.commands = commands;
    }

    public void onEnable() { }
    public void onDisable() { }

    /** Flips the state and runs onEnable or onDisable; the flag is set first, as a server does. */
    public final void setEnabled(boolean on) {
        if (enabled != on) {
            enabled = on;
            if (on) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return description.getName(); }
    public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }

    /** The command plugin.yml declares under this name, or null. */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The plug-in has no config.yml packed in it");
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + file, e);
        }
    }

    /** A file packed with the plug-in, or null. A jar's own copy wins over one on the server's path. */
    public InputStream getResource(String name) {
        ClassLoader loader = getClass().getClassLoader();
        URL url = loader instanceof URLClassLoader ? ((URLClassLoader) loader).findResource(name) : null;
        if (url == null) {
            url = loader.getResource(name);
        }
        if (url == null) {
            return null;
        }
        try {
            URLConnection c = url.openConnection();
            c.setUseCaches(false); // so the jar file is not held open after the stream closes
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
