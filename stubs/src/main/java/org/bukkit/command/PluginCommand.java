/*
 * Stand-in for the Bukkit API's PluginCommand: a command that a plug-in's plugin.yml declares,
 * handed to the executor and tab completer the plug-in sets. The server checks permissions and
 * prints the usage; execute and tabComplete only pass the call on.
 */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** False when there is no executor or it answered false (then the usage is due). */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /** The completer's suggestions; an executor that also completes stands in for a missing one. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter c = completer != null ? completer
                : executor instanceof TabCompleter ? (TabCompleter) executor : null;
        return c == null ? null : c.onTabComplete(sender, this, alias, args);
    }
}
