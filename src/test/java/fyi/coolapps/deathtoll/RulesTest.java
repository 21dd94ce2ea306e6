/*
 * The rules that counting, the tab and the texts rest on, played through the stand-in server:
 * which deaths count, how the tab draws for another tab plug-in, by name or with scores, what the
 * clan and rank cells show, and that both languages hold the same texts.
 */
package fyi.coolapps.deathtoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {

    /**
     * JUnit gives each test method a fresh empty directory here, so the config files and stats one
     * test writes never reach another.
     */
    @TempDir
    File folder;

    private static int deaths(Game game, String name) {
        return game.plugin.stats().of(game.server.player(name).getUniqueId()).deaths;
    }

    @Test
    void pvpCountingSkipsDeathsWithoutAnotherPlayerAndSelfKills() throws Exception {
        // Runs before the Game is built, so the plug-in starts with the pvp count setting already
        // in the config.
        Game.config(folder, "count: all", "count: pvp");
        try (Game game = new Game(folder)) {
            // Under pvp counting, Alice's death to Bob counts, while her fall (no killer) and her
            // self-kill do not, so she ends with 1 death.
            game.play("join Alice", "join Bob", "die Alice ENTITY_ATTACK Bob", "die Bob ENTITY_ATTACK Alice",
                    "die Alice FALL", "die Alice ENTITY_ATTACK Alice");
            assertEquals(1, deaths(game, "Alice"));
            Stats.Entry bob = game.plugin.stats().of(game.server.player("Bob").getUniqueId());
            // Bob's kill streak ended with his own death.
            assertEquals(1, bob.kills);
            assertEquals(0, bob.streak);
            // Alice's kill of Bob counts, but her self-kill adds no kill, so she has 1 kill.
            assertEquals(1, game.plugin.stats().of(game.server.player("Alice").getUniqueId()).kills);
        }
    }

    @Test
    void withAnotherTabPluginTheLinesGoToItsPlaceholders() {
        // The second argument makes a plug-in named TAB present, which the tab logic treats as
        // another tab plug-in.
        try (Game game = new Game(folder, "TAB")) {
            game.play("join Alice", "die Alice FALL");
            // The list name stays the other plug-in's, and no footer is set.
            assertEquals("Alice\n", game.play("tab"));
            String out = game.play("papi parse Alice [%deathtoll_tab_line%] %deathtoll_tab_header%");
            // The line cells are name, kills 0, deaths 1 and a ping cell that may be blank; the
            // header lists the column labels.
            assertTrue(out.matches("(?s).*\\[Alice +0 +1 *\\] +Players +Kills +Deaths +Ping.*"), out);
        }
    }

    @Test
    void sortByNameWithScoresAndTurningTheTabOff() throws Exception {
        // Two settings change at once: sort by name and show kills as the score column.
        Game.config(folder, "sort: kills", "sort: name", "number: none", "number: kills");
        try (Game game = new Game(folder)) {
            game.play("join Bob", "join Alice", "die Alice ENTITY_ATTACK Bob");
            String tab = game.play("tab");
            // Name order puts Alice first even though Bob has the kill; the trailing number is
            // each player's kills score, 0 for Alice and 1 for Bob.
            assertTrue(tab.matches("(?s)Players +Kills +Deaths +Kills\nAlice +0 +1 0\nBob +1 +0 1\n2 online\n"), tab);
            // Sorting by name gives Bob no scoreboard team on the main scoreboard.
            assertNull(game.server.getScoreboardManager().getMainScoreboard().getEntryTeam("Bob"));
            Game.config(folder, "tab:\n  # Draw the stats columns in the player list.\n  enabled: true",
                    "tab:\n  enabled: false");
            // The regex drops the reload command's output up to its line ending in "again.",
            // leaving only the tab lines, which are the plain names once the tab is off.
            assertEquals("Alice\nBob\n", game.play("deathtoll reload", "tab").replaceAll("(?s).*again.\n", ""));
        }
    }

    @Test
    void clanAndRankCellsShowFilledPlaceholdersOnly() throws Exception {
        // The new column list names name twice, which the last assertion expects to be reported.
        Game.config(folder, "columns: [name, score, deaths]", "columns: [clan, name, rank, name]");
        try (Game game = new Game(folder)) {
            // Registered after the Game starts, under the ultimateteams identifier, so the clan
            // cell asks it; Bob gets a coloured team name, everyone else the "Not in a team" text.
            new PlaceholderExpansion() {
                @Override public String getIdentifier() { return "ultimateteams"; }
                @Override public String getAuthor() { return "test"; }
                @Override public String getVersion() { return "1"; }
                @Override public String onRequest(OfflinePlayer p, String params) {
                    return p.getName().equals("Bob") ? "&cReds" : "Not in a team";
                }
            }.register();
            game.play("join Alice", "join Bob");
            String tab = game.play("tab");
            // Alice's "Not in a team" and the unfilled rank placeholder both show as empty cells.
            assertTrue(tab.matches("(?s)Clan +Players +Rank +Ping\n +Alice\nReds +Bob\n2 online\n"), tab);
            assertTrue(game.output().contains("tab.columns: name is listed twice"));
        }
    }

    @Test
    void thunderstruckStrikesByItsOwnAudienceAndWorldRule() throws Exception {
        // Creates only the folder, so the first Game sees Thunderstruck with no config file.
        File config = new File(folder, "plugins/Thunderstruck/config.yml");
        config.getParentFile().mkdirs();
        try (Game game = new Game(folder, "Thunderstruck")) {
            // Missing keys read as every audience, in every world.
            assertTrue(Deaths.thunderstruckStrikes(game.server.world()));
        }
        Files.writeString(config.toPath(), "worlds:\n  mode: ONLY\n  list: world_nether\n");
        try (Game game = new Game(folder, "Thunderstruck")) {
            assertFalse(Deaths.thunderstruckStrikes(game.server.world()));
            assertTrue(Deaths.thunderstruckStrikes(game.server.world("world_nether")));
        }
        Files.writeString(config.toPath(), "lightning:\n  audience: none\n");
        try (Game game = new Game(folder, "Thunderstruck")) {
            assertFalse(Deaths.thunderstruckStrikes(game.server.world()));
        }
        // With no Thunderstruck plug-in present, no strike is reported at all.
        try (Game game = new Game(folder)) {
            assertFalse(Deaths.thunderstruckStrikes(game.server.world()));
        }
    }

    @Test
    void bothLanguagesHoldTheSameTextsForEveryCleverKind() throws Exception {
        Set<String> en = keys("en");
        // Both language files must have exactly the same leaf keys, not just overlapping ones.
        assertEquals(en, keys("es"));
        for (Clever.Type type : Clever.Type.values()) {
            assertTrue(en.contains("type." + type.key) && en.contains("clever." + type.key), type.key);
        }
        for (Settings.Column column : Settings.Column.values()) {
            assertTrue(en.contains(column.label), column.label);
        }
        Messages es = new Messages("es");
        // The value for online fills its placeholder in the Spanish footer, behind the grey colour
        // code.
        assertEquals("§7Bob conectados", es.raw("tab-footer", "online", "Bob"));
        // A key missing from the file gives null, not an empty text.
        assertNull(es.text("license.why.no-key"));
        // With victim and killer both given, no unfilled placeholder brace is left.
        assertFalse(es.raw("clever.anvil", "victim", "A", "killer", "B").contains("{"));
    }

    private static Set<String> keys(String language) throws Exception {
        try (InputStreamReader in = new InputStreamReader(
                RulesTest.class.getResourceAsStream("/messages_" + language + ".yml"), StandardCharsets.UTF_8)) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(in);
            Set<String> out = new TreeSet<>(yaml.getKeys(true));
            // Deep keys include every parent section too; dropping those leaves only leaf text
            // keys to compare.
            out.removeIf(k -> yaml.getConfigurationSection(k) != null);
            return out;
        }
    }
}
