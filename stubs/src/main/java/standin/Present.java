/*
 * A plug-in that is only present: the server reports it loaded and enabled by name (PlaceholderAPI,
 * and the names given on the command line such as TAB or Thunderstruck) without running any code
 * of it. Its config is plugins/<name>/config.yml when that exists, else empty.
 */
package standin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

class Present implements Plugin {
    private final String name;
    private final File folder;
    private final Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    Present(String name, File folder, Logger logger) {
        this.name = name;
        this.folder = folder;
        this.logger = logger;
    }

    void setEnabled(boolean on) { enabled = on; }
    @Override public String getName() { return name; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public File getDataFolder() { return folder; }

    @Override
    public synchronized FileConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(folder, "config.yml"));
        }
        return config;
    }

    @Override public Logger getLogger() { return logger; }
}
