/* Stand-in for the Bukkit API's Team: a named group of entries; the player list is ordered by team
 * name. An entry is in one team at a time. */
package org.bukkit.scoreboard;

public interface Team {
    String getName();

    /** Moves the entry here from any other team. */
    void addEntry(String entry);
    void unregister();
}
