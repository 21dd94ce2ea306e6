/* Stand-in for the Bukkit API's FileConfigurationOptions: how a configuration file is written;
 * here only the header comment that heads it. */
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private String header;

    public String header() { return header; }

    public FileConfigurationOptions header(String text) {
        header = text;
        return this;
    }
}
