/* Stand-in for the Bukkit API's DisplaySlot: where a client shows an objective; the plug-in only
 * uses the player list. */
package org.bukkit.scoreboard;

public enum DisplaySlot { PLAYER_LIST }
