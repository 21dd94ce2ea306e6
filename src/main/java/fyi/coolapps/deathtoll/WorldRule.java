/*
 * Which worlds a rule covers: every world but the listed ones (EXCEPT) or only the listed ones
 * (ONLY). mode reads the word from a config file, and applies answers for one world by name.
 * Deathtoll's own worlds setting and Thunderstruck's are both read this way.
 */
package fyi.coolapps.deathtoll;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// A world list and how it is meant: as the worlds left out, or as the only worlds.
final class WorldRule {

    enum Mode { EXCEPT, ONLY }

    final Mode mode;
    final List<String> worlds;

    WorldRule(Mode mode, List<String> worlds) {
        this.mode = mode;
        // Copied, so a later change to the caller's list does not move the rule.
        this.worlds = new ArrayList<>(worlds);
    }

    // "except" or "only", trimmed and in any case; null for any other word, which the caller
    // warns about.
    static Mode mode(String word) {
        String w = word == null ? "" : word.trim().toLowerCase(Locale.ROOT);
        return w.equals("except") ? Mode.EXCEPT : w.equals("only") ? Mode.ONLY : null;
    }

    // World names are matched exactly, as the server names its folders.
    boolean applies(String world) {
        return worlds.contains(world) == (mode == Mode.ONLY);
    }
}
