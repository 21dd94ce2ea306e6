/* Stand-in for the Bukkit API's Objective: a named score for each entry, maybe shown in a slot. */
package org.bukkit.scoreboard;

public interface Objective {
    Score getScore(String entry);
    DisplaySlot getDisplaySlot();

    /** An objective already in that slot leaves it. */
    void setDisplaySlot(DisplaySlot slot);
    void unregister();
}
