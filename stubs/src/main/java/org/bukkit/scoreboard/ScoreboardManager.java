/* Stand-in for the Bukkit API's ScoreboardManager: hands out the server's main scoreboard. */
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
