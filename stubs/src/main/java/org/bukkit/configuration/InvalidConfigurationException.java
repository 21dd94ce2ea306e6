/* Stand-in for the Bukkit API's InvalidConfigurationException: text that is not valid YAML, or
 * whose top level is not a map. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
