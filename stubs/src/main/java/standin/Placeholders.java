/*
 * The PlaceholderAPI plug-in of the stand-in server: the registry of expansions by identifier,
 * and the filling of %identifier_params% placeholders through them. The identifier is the text
 * before the first underscore, matched without regard to case; an unknown identifier, or an
 * expansion that answers null, leaves the placeholder as typed.
 */
package standin;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public final class Placeholders extends Present {
    // No spaces inside, so the percent signs of "50% or 60%" are not taken for one placeholder.
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]*)%");

    // Read from any thread: another tab plug-in may fill placeholders off the main thread.
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    Placeholders(File folder, Logger logger) {
        super("PlaceholderAPI", folder, logger);
    }

    /** Adds the expansion, replacing one with the same identifier. */
    public boolean register(PlaceholderExpansion expansion) {
        expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        getLogger().info("Registered expansion: " + expansion.getIdentifier() + " [" + expansion.getVersion() + "]");
        return true;
    }

    public String fill(OfflinePlayer player, String text) {
        if (text == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = expansions.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }

    @Override
    void setEnabled(boolean on) {
        super.setEnabled(on);
        if (!on) {
            expansions.clear();
        }
    }
}
