/* Stand-in for the Bukkit API's TabCompleter: suggests the word being typed; null lets the server
 * choose. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
