/* Stand-in for the Bukkit API's PlayerQuitEvent: a player is leaving; they are still online while it runs. The message is
 * what the server announces; nothing reads it, so it is not kept. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player, String quitMessage) { super(player); }
}
