/* Stand-in for the Bukkit API's Event: something that happened on the server, passed by the plugin
 * manager to every listener method that takes its type. */
package org.bukkit.event;

public abstract class Event {
    /** Whether an action goes ahead: denied, as the server would decide, or allowed. */
    public enum Result { DENY, DEFAULT, ALLOW }
}
