/* Stand-in for the Bukkit API's BukkitTask: a scheduled task, which can be called off. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
