/* Stand-in for the Bukkit API's Plugin: a plug-in as the server and other plug-ins see it. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    boolean isEnabled();
    File getDataFolder();
    FileConfiguration getConfig();
    Logger getLogger();
}
