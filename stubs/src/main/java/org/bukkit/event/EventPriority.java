/* Stand-in for the Bukkit API's EventPriority: handlers run from LOWEST to MONITOR, and MONITOR
 * handlers only look at the outcome. */
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
