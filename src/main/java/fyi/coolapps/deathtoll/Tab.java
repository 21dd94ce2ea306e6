/*
 * Draws stats columns in the player list on each refresh. Every online player's cells are rendered
 * first; the widest cell per column, measured with Font, sets pixel tab stops, and each line is
 * padded to them so columns align. When no other tab plugin runs, the lines, header, footer, score
 * objective and kill-sorting teams go straight onto the players and the main scoreboard. Otherwise
 * the lines and header are stored for that plugin to read through line and header. The teams set
 * records every team this class made or joined, so only those are ever unregistered, by refresh or
 * by clear.
 */
package fyi.coolapps.deathtoll;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * The tab list's stats columns. The cells are rendered server-side into each
 * player's list name, with tab stops computed in {@link Font} widths so they
 * line up in the client's proportional font. The header row is tiled once for
 * every twenty players, up to four times.
 *
 * When sorting by kills, each player wears a scoreboard team whose name orders
 * the list by kills.
 *
 * If another tab plugin (TAB, TAB-Bridge) is running, the same lines and header
 * are kept by UUID for that plugin to show instead of being set here.
 * {@link #line} and {@link #header} may be read off the main thread.
 */
final class Tab {

    /** The scoreboard objective's name. */
    static final String OBJECTIVE = "deathtoll";
    /** Team names are prefixed with this, so they never touch anyone else's. */
    static final String TEAM = "dt";

    // Pixel widths: the gap after a column, a player head, and the ping slot.
    private static final int GAP = 12;
    private static final int HEAD_W = 9;
    private static final int PING = 14;
    /** Blank pixels between two side-by-side copies of the header. */
    private static final int COLUMN_SPACE = 5;
    /** Players per column of the list. */
    private static final int ROWS = 20;

    private final Deathtoll plugin;
    private Objective objective;          // the player-list objective, while registered
    /**
     * Only names in this set are unregistered later, so teams belonging to other plugins are never
     * removed.
     */
    private final Set<String> teams = new HashSet<>();  // dt teams we hold
    private static final String RESET = "§r";  // resets formatting before padding
    private boolean warnedTeams;             // so the note about other teams is logged once

    // Lines and header kept for another tab plugin to show.
    private final Map<UUID, String> lines = new ConcurrentHashMap<>();
    /**
     * volatile, and lines a ConcurrentHashMap, so a reader on another thread sees the latest
     * strings refresh stored.
     */
    private volatile String tabHeader = "";

    Tab(Deathtoll plugin) {
        this.plugin = plugin;
    }

    /** True when the tab is on and no other tab plugin holds the list. */
    boolean active() {
        // other() is checked on every call, so another tab plugin starting or stopping takes
        // effect on the next call.
        return plugin.settings().tab && other() == null;
    }

    /** True when the tab is on but another tab plugin holds the list. */
    boolean forOther() {
        return plugin.settings().tab && other() != null;
    }

    /** The rendered line for one player, for another plugin to show, or empty. */
    String line(UUID player) {
        String l = lines.get(player);
        return l == null ? "" : l;
    }

    /** The rendered header, for another plugin to show. */
    String header() {
        return tabHeader;
    }

    /** The first known tab plugin that is running, or null. */
    static String other() {
        // The first name found wins.
        for (String name : new String[] {"TAB", "TAB-Bridge"}) {
            if (Bukkit.getPluginManager().getPlugin(name) != null) return name;
        }
        return null;
    }

    /** Redraw every line, the header and the footer. */
    void refresh() {
        Settings s = plugin.settings();
        if (!s.tab) {
            // With the tab off, list names and scoreboard state are reset only when no other
            // plugin holds the list, but the stored lines and header are always emptied so that
            // plugin shows nothing from here.
            if (other() == null) clear();
            lines.clear();
            tabHeader = "";
            return;
        }

        boolean own = other() == null;
        Messages m = plugin.messages();
        Stats stats = plugin.stats();
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        // Returns before touching lines, teams or the objective, so all of them stay as they were.
        if (players.isEmpty()) return;  // nobody's list to draw on

        List<Settings.Column> cols = s.columns;
        int n = players.size();
        int k = cols.size();

        // Render every cell once: the tab stops need their widths.
        String[][] cells = new String[n][k];
        String[] numColour = new String[n];   // the colour the name ends in, for number cells
        int[] before = new int[n];            // width of the prefix another plugin shows first
        int numberW = 0;
        for (int i = 0; i < n; i++) {
            Player p = players.get(i);
            // of creates an entry for any online player without one, so every row has stats to
            // show.
            Stats.Entry e = stats.of(p.getUniqueId());

            // Zero when this class draws the list, since nothing precedes the text; otherwise the
            // width of the prefix the other plugin puts in front, which only widens the first
            // column.
            before[i] = own ? 0 : Font.width(plugin.prefix(p));

            // The NAME cell is the configured line template with its placeholders filled in, then
            // its '&' codes turned into colour codes.
            String name = ChatColor.translateAlternateColorCodes('&', s.line
                    .replace("{name}", p.getName())
                    .replace("{kills}", String.valueOf(e.kills))
                    .replace("{deaths}", String.valueOf(e.deaths))
                    .replace("{ratio}", Stats.ratio(e))
                    .replace("{streak}", String.valueOf(e.streak))
                    .replace("{clever}", String.valueOf(e.clever)));
            // The colour the name ends in is reused for number cells and their padding.
            numColour[i] = lastColour(name);

            for (int c = 0; c < k; c++) {
                switch (cols.get(c)) {
                    case CLAN: cells[i][c] = plugin.cell(p, s.clan); break;
                    case RANK: cells[i][c] = plugin.cell(p, s.rank); break;
                    case NAME: cells[i][c] = name; break;
                    case SCORE: cells[i][c] = String.valueOf(e.kills); break;
                    case DEATHS: cells[i][c] = String.valueOf(e.deaths); break;
                    // Any column not listed above shows ping, with negative values shown as 0.
                    default: cells[i][c] = String.valueOf(Math.max(0, plugin.ping(p))); break;
                }
            }
            if (own && s.number != Settings.Number.NONE) {  // widest score the client draws
                // The score the client draws after each name, with a leading space; numberW stays
                // 0 when no score is shown or another plugin holds the list.
                numberW = Math.max(numberW, Font.width(" " + number(e, s.number)));
            }
        }

        String latency = m.raw("tab-latency");
        // An empty label means no score heading, and later decides whether a latency heading goes
        // at the end instead.
        String numberLabel = !own ? ""
                : s.number == Settings.Number.KILLS ? m.raw("tab-kills")
                : s.number == Settings.Number.DEATHS ? m.raw("tab-deaths") : "";
        boolean header = s.header;

        String[] labels = new String[k];
        for (int c = 0; c < k; c++) labels[c] = m.raw(cols.get(c).label);

        // Tab stops, as pixels from the row's start.
        int[] start = new int[k], end = new int[k];
        int pos = 0;
        for (int c = 0; c < k; c++) {
            // Heading widths count towards a column only when the header is drawn.
            int w = header ? Font.width(labels[c]) : 0;
            for (int i = 0; i < n; i++) {
                w = Math.max(w, (c == 0 ? before[i] : 0) + Font.width(cells[i][c]));
            }
            start[c] = pos;
            // Each stop adds GAP after the widest cell: widths 30 and 20 give column 0 from 0 to
            // 42, column 1 from 42 to 74.
            end[c] = pos + w + GAP;
            pos = end[c];
        }
        // Room after the last column for the latency or score heading.
        boolean pingColumn = cols.contains(Settings.Column.PING);
        int tail = 0;
        if (header && numberLabel.isEmpty() && !pingColumn) {
            // Widens the text until the latency heading fits over the ping slot: with a 40 px
            // heading and no score, 40 + 12 - (0 + 13) leaves a 39 px tail.
            tail = Math.max(0, Font.width(latency) + GAP - (numberW + PING - 1));
        }
        if (header && !numberLabel.isEmpty()) {
            // Likewise for the score heading: a 30 px label over 20 px scores gives 30 + 12 - 20 =
            // 22 px.
            tail = Math.max(0, Font.width(numberLabel) + GAP - numberW);
        }
        int textW = pos + tail;
        // Head width is reserved only in the header row, not in the lines.
        int head = heads(s) ? HEAD_W : 0;

        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        // Only set up when this class draws the list; null also when no score is shown or
        // registration was refused.
        Objective obj = own ? objective(board, s, numberLabel) : null;
        Set<String> used = new HashSet<>();
        Set<UUID> online = new HashSet<>();

        for (int i = 0; i < n; i++) {
            Player p = players.get(i);
            Stats.Entry e = stats.of(p.getUniqueId());

            StringBuilder line = new StringBuilder();
            // x tracks the pixel position reached so far, starting after any prefix.
            int x = before[i];
            for (int c = 0; c < k; c++) {
                String cell = cells[i][c];
                if (cols.get(c).number) {  // right-aligned
                    // A number cell is padded so its last pixel lands on end[c], which leaves the
                    // column's GAP in front of the digits.
                    line.append(numColour[i]).append(Font.pad(end[c] - Font.width(cell) - x, numColour[i]))
                            .append(cell);
                    x = end[c];
                } else {                   // left-aligned
                    // Pads up to the column's start; if the row has already passed it, only a
                    // reset goes in, so the previous cell's colour does not carry over.
                    if (start[c] > x) line.append(RESET).append(Font.pad(start[c] - x, RESET));
                    else if (c > 0) line.append(RESET);
                    // x never moves backwards, so a cell pushed past its stop by a prefix starts
                    // where the row already is.
                    x = Math.max(x, start[c]);
                    line.append(cell);
                    x += Font.width(cell);
                }
            }
            // Every line is padded to the same width, so the score and ping the client adds sit at
            // one place for all rows.
            if (textW > x) line.append(RESET).append(Font.pad(textW - x, RESET));

            String text = line.toString();
            if (!own) {
                lines.put(p.getUniqueId(), text);
                online.add(p.getUniqueId());
            } else {
                // The list name is set only when it changed, so an unchanged line is not sent
                // again.
                if (!text.equals(p.getPlayerListName())) p.setPlayerListName(text);
                // The score is keyed by the player's name.
                if (obj != null) obj.getScore(p.getName()).setScore(number(e, s.number));
                if (s.sort == Settings.Sort.KILLS) team(board, p, e, used);
            }
        }

        if (!own) {
            // Drops stored lines for players who are no longer online.
            lines.keySet().retainAll(online);
            // While another plugin holds the list, this class's objective and teams are removed on
            // every refresh.
            unregisterObjective(board);
            unregisterTeams(board);
        } else if (obj == null) {
            // Drawing our own list but showing no score removes any objective left from before.
            unregisterObjective(board);
        }
        if (own) {
            if (s.sort != Settings.Sort.KILLS) {
                unregisterTeams(board);
            } else {
                // Drop teams no longer in use.
                for (String name : new ArrayList<>(teams)) {
                    if (used.contains(name)) continue;
                    Team team = board.getTeam(name);
                    if (team != null) team.unregister();
                    teams.remove(name);
                }
            }
        }

        // The header: one row of column headings, tiled once per twenty
        // players, up to four times.
        String headerText = "";
        if (header) {
            // Ceiling of players over twenty, capped at four: 45 players gives (45 + 19) / 20 = 3
            // copies, 100 players gives 4.
            int columns = Math.min(4, (n + ROWS - 1) / ROWS);
            // Width of one whole list column: head, padded text, score and ping slot.
            int col = head + textW + numberW + PING;
            // Each label sits on its column's tab stop: numbers right-aligned,
            // text left-aligned.
            StringBuilder one = new StringBuilder();
            String gold = ChatColor.GOLD.toString();
            one.append(Font.pad(head, gold));
            int x = head;
            for (int c = 0; c < k; c++) {
                int w = Font.width(labels[c]);
                // Number headings end on the column's end stop and text headings start on its
                // start stop, both shifted by the head width.
                int at = head + (cols.get(c).number ? end[c] - w : start[c]);
                one.append(Font.pad(at - x, gold)).append(gold).append(labels[c]);
                x = at + w;
            }
            if (!numberLabel.isEmpty()) {
                // Right-aligned over the score the client draws after the line.
                int numberEnd = head + textW + numberW;
                // The score heading ends exactly where the widest score ends.
                one.append(Font.pad(numberEnd - x - Font.width(numberLabel), gold))
                        .append(numberLabel);
                x = numberEnd;
            }
            if (numberLabel.isEmpty() && !pingColumn) {
                // With no score heading and no ping column, the latency heading ends at the
                // column's right edge, above the ping slot.
                one.append(Font.pad(col - x - Font.width(latency), gold)).append(latency);
            } else {
                one.append(Font.pad(col - x, gold));
            }
            StringBuilder all = new StringBuilder();
            for (int c = 0; c < columns; c++) {
                // Copies are separated by COLUMN_SPACE pixels.
                if (c > 0) all.append(Font.pad(COLUMN_SPACE, gold));
                all.append(one);
            }
            headerText = all.toString();
        }

        if (!own) {
            // The other plugin gets only the header; the footer is set only when this class draws
            // the list.
            tabHeader = headerText;
            return;
        }

        // The footer carries the online count.
        String footer = m.raw("tab-footer", "online", n);
        for (Player p : players) p.setPlayerListHeaderFooter(headerText, footer);
    }

    /** Whether to reserve and draw the player heads */
    static boolean heads(Settings s) {
        // An explicit ON or OFF wins; only AUTO probes the server.
        if (s.heads != Settings.Heads.AUTO) return s.heads == Settings.Heads.ON;
        // Online mode: skins resolve, so heads show.
        if (Bukkit.getOnlineMode()) return true;
        // Behind a BungeeCord proxy the real UUIDs are forwarded...
        try {
            // Any failure reading this config is swallowed and the next check runs.
            YamlConfiguration spigot = Bukkit.spigot().getConfig();
            if (spigot != null && spigot.getBoolean("settings.bungeecord", false)) return true;
        } catch (Throwable ignored) {
        }
        // ...and so behind Velocity, which is set in Paper's config.
        try {
            // Looked up by reflection, so a server without this method throws, lands in the catch
            // and gets no heads.
            Object paper = Bukkit.spigot().getClass().getMethod("getPaperConfig")
                    .invoke(Bukkit.spigot());
            if (!(paper instanceof ConfigurationSection)) return false;
            ConfigurationSection c = (ConfigurationSection) paper;
            // Either of two config keys counts as proxy support being on.
            return c.getBoolean("settings.velocity-support.enabled", false)
                    || c.getBoolean("proxies.velocity.enabled", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** The figure shown as the list's score: kills, deaths or 0. */
    private static int number(Stats.Entry e, Settings.Number number) {
        return number == Settings.Number.KILLS ? e.kills
                : number == Settings.Number.DEATHS ? e.deaths : 0;
    }

    /** The colour in effect at the end of the text, white if none. */
    static String lastColour(String text) {
        String colour = ChatColor.WHITE.toString();
        // Stops one short of the end, so a trailing lone colour sign is ignored; formatting codes
        // other than colours and 'r' leave the colour as it is, so "§cX§r" ends white.
        for (int i = 0; i + 1 < text.length(); i++) {
            if (text.charAt(i) != ChatColor.COLOR_CHAR) continue;
            char code = Character.toLowerCase(text.charAt(i + 1));
            if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                colour = ChatColor.COLOR_CHAR + "" + code;
            } else if (code == 'r') {
                colour = ChatColor.WHITE.toString();
            }
        }
        return colour;
    }

    /** The player-list objective for the score; registered on first use, null when no score is shown. */
    private Objective objective(Scoreboard board, Settings s, String label) {
        // With no score shown it returns null, and refresh then unregisters any leftover
        // objective.
        if (s.number == Settings.Number.NONE) return null;
        Objective obj = board.getObjective(OBJECTIVE);
        if (obj == null) {
            try {
                // A refused registration returns null, so refresh shows no score rather than
                // failing.
                obj = board.registerNewObjective(OBJECTIVE, "dummy",
                        ChatColor.stripColor(label));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        // The display slot is set only when it differs.
        if (obj.getDisplaySlot() != DisplaySlot.PLAYER_LIST) {
            obj.setDisplaySlot(DisplaySlot.PLAYER_LIST);
        }
        objective = obj;
        return obj;
    }

    private void unregisterObjective(Scoreboard board) {
        Objective obj = board.getObjective(OBJECTIVE);
        if (obj != null) obj.unregister();
        objective = null;
    }

    /** Files the player into a team whose name sorts by kills, most first.
     * Never takes a player out of a team it does not own. */
    private void team(Scoreboard board, Player p, Stats.Entry e, Set<String> used) {
        Team current = board.getEntryTeam(p.getName());
        // A player in another plugin's team is left there, and the note is logged once per Tab.
        if (current != null && !current.getName().startsWith(TEAM)) {
            if (!warnedTeams) {
                plugin.getLogger().info("Some players are in teams of another plugin: "
                        + "the tab keeps that plugin's order for them (tab.sort).");
                warnedTeams = true;
            }
            return;
        }
        // More kills, smaller number, earlier name.
        String name = TEAM + String.format(Locale.ROOT, "%05d",
                Math.max(0, 99999 - e.kills)) + p.getName().toLowerCase(Locale.ROOT);
        // The 16-character cap keeps seven characters of prefix and number and nine of the name,
        // so players with equal kills whose names share those first nine lowercase characters
        // share a team.
        if (name.length() > 16) name = name.substring(0, 16);  // the team name cap
        // Marked as used and recorded before the early return, so refresh keeps the team the
        // player is already in, and a team left from before still gets cleaned up later.
        used.add(name);
        teams.add(name);
        if (current != null && current.getName().equals(name)) return;
        Team team = board.getTeam(name);
        if (team == null) {
            try {
                team = board.registerNewTeam(name);
            } catch (IllegalArgumentException e2) {
                return;  // team name refused
            }
        }
        // An entry belongs to one team per scoreboard, so joining moves the player out of the old
        // team, which refresh drops once it goes unused.
        team.addEntry(p.getName());
    }

    private void unregisterTeams(Scoreboard board) {
        for (String name : teams) {
            Team team = board.getTeam(name);
            if (team != null) team.unregister();
        }
        teams.clear();
    }

    /** Hand the list back to vanilla ordering and plain names. */
    void clear() {
        lines.clear();
        tabHeader = "";
        // List names and the header belong to the other plugin then, so they are left alone.
        if (other() != null) {
            // The scoreboard is server-wide, so our objective and teams go
            // even while another plugin holds the list.
            Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
            unregisterObjective(board);
            unregisterTeams(board);
            return;
        }
        // Reset list names that differ from the player's own name.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getPlayerListName() != null
                    && !p.getPlayerListName().equals(p.getName())) {
                // null hands the list name back to the player's own name.
                p.setPlayerListName(null);
            }
            p.setPlayerListHeaderFooter("", "");
        }
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        unregisterObjective(board);
        unregisterTeams(board);
    }
}
