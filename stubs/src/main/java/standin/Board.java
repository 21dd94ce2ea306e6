/*
 * The stand-in server's main scoreboard (it is its own manager, as there is only the one):
 * objectives with a score per entry and at most one objective per display slot, and teams, where
 * an entry is in one team at a time.
 */
package standin;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

final class Board implements ScoreboardManager, Scoreboard {
    private final Map<String, Obj> objectives = new LinkedHashMap<>();
    private final Map<String, Squad> teams = new LinkedHashMap<>();
    final Map<DisplaySlot, Obj> slots = new EnumMap<>(DisplaySlot.class);

    @Override public Scoreboard getMainScoreboard() { return this; }

    @Override
    public Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective named " + name + " exists already");
        }
        Obj o = new Obj(name);
        objectives.put(name, o);
        return o;
    }

    @Override public Objective getObjective(String name) { return objectives.get(name); }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("A team named " + name + " exists already");
        }
        Squad t = new Squad(name);
        teams.put(name, t);
        return t;
    }

    @Override public Team getTeam(String name) { return teams.get(name); }

    @Override
    public Team getEntryTeam(String entry) {
        for (Squad t : teams.values()) {
            if (t.entries.contains(entry)) {
                return t;
            }
        }
        return null;
    }

    final class Obj implements Objective {
        private final String name;
        final Map<String, Integer> scores = new HashMap<>();

        Obj(String name) {
            this.name = name;
        }

        @Override public Score getScore(String entry) { return value -> scores.put(entry, value); }

        @Override
        public DisplaySlot getDisplaySlot() {
            for (Map.Entry<DisplaySlot, Obj> e : slots.entrySet()) {
                if (e.getValue() == this) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            slots.values().remove(this);
            if (slot != null) {
                slots.put(slot, this);
            }
        }

        /**
         * Once unregistered, a Bukkit objective or team throws IllegalStateException when used
         * again; this stub's objects keep working after removal, and unregistering leaves an
         * objective's scores in place.
         */
        @Override
        public void unregister() {
            objectives.remove(name);
            slots.values().remove(this);
        }
    }

    private final class Squad implements Team {
        private final String name;
        final Set<String> entries = new LinkedHashSet<>();

        Squad(String name) {
            this.name = name;
        }

        @Override public String getName() { return name; }

        @Override
        public void addEntry(String entry) {
            teams.values().forEach(t -> t.entries.remove(entry));
            entries.add(entry);
        }

        @Override public void unregister() { teams.remove(name); }
    }
}
