/* Stand-in for the Bukkit API's PlayerJoinEvent: a player joined; the server has them online already. The message is
 * what the server announces; nothing reads it, so it is not kept. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player, String joinMessage) { super(player); }
}
