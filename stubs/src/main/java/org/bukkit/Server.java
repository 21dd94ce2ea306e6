/*
 * Stand-in for the Bukkit API's Server: what the plug-in asks of the running server. The
 * Spigot part only carries that server's own settings file, empty here.
 */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    String getName();
    String getBukkitVersion();
    int getPort();
    int getMaxPlayers();
    boolean getOnlineMode();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    ConsoleCommandSender getConsoleSender();

    /** Runs a command line (without the slash) as the sender; false when no such command. */
    boolean dispatchCommand(CommandSender sender, String commandLine);
    ScoreboardManager getScoreboardManager();
    Spigot spigot();

    class Spigot {
        private final YamlConfiguration config = new YamlConfiguration();

        public YamlConfiguration getConfig() { return config; }
    }
}
