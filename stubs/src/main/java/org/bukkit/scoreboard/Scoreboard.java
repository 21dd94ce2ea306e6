/* Stand-in for the Bukkit API's Scoreboard: objectives with their scores, and teams. */
package org.bukkit.scoreboard;

public interface Scoreboard {
    /** Throws IllegalArgumentException when the name is taken. */
    Objective registerNewObjective(String name, String criteria, String displayName);
    Objective getObjective(String name);

    /** Throws IllegalArgumentException when the name is taken. */
    Team registerNewTeam(String name);
    Team getTeam(String name);

    /** The team the entry (a player's name) is in, or null. */
    Team getEntryTeam(String entry);
}
