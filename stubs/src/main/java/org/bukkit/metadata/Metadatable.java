/* Stand-in for the Bukkit API's Metadatable: values other plug-ins attach to an object by key,
 * which the plug-in only asks about (NPC plug-ins mark their fake players this way). */
package org.bukkit.metadata;

public interface Metadatable {
    boolean hasMetadata(String key);
}
