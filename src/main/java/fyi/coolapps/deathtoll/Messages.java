/*
 * The player-facing texts in the configured language, read from the messages_<language>.yml file
 * that ships in the jar. raw gives a text with each {name} filled in and & colour codes turned into
 * colours; text gives the text as the file has it, or null where the file holds no such key.
 */
package fyi.coolapps.deathtoll;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

// The texts of one language, en or es, as Settings.language names it.
final class Messages {

    private final YamlConfiguration texts;

    Messages(String language) {
        // Both files ship in the jar, so a failure here means a damaged jar.
        try (InputStream in = Messages.class.getResourceAsStream("/messages_" + language + ".yml");
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            this.texts = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("messages_" + language + ".yml cannot be read", e);
        }
    }

    /** The text as the file has it, or null when the file holds no such key. */
    String text(String key) {
        return texts.getString(key);
    }

    /**
     * The text with {name} filled by value for each name, value pair, and its colours applied. A
     * missing key shows as the key itself, so a gap in a file is seen rather than silent.
     */
    String raw(String key, Object... pairs) {
        String found = text(key);
        String out = found == null ? key : found;
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            out = out.replace("{" + pairs[i] + "}", String.valueOf(pairs[i + 1]));
        }
        return ChatColor.translateAlternateColorCodes('&', out);
    }
}
