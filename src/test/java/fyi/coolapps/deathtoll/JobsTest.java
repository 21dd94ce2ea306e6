/*
 * One test for each job that the start sets going, played through the stand-in server as a
 * player and an admin would: counting, the world rule, the tab, the placeholders, the licence's
 * refusal, the usage report, and clever kills staying off on Free.
 */
package fyi.coolapps.deathtoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts its own Game in a fresh folder, so no config or stats carry over between tests;
 * a restart is a second Game opened on the same folder.
 */
class JobsTest {

    /**
     * JUnit makes this folder anew for every test method and removes it afterwards.
     */
    @TempDir
    File folder;

    /**
     * Looks a player up by name, then by id; a name the stats never saw yields a new Stats.Entry,
     * which the tests read as a player with nothing counted.
     */
    private static Stats.Entry of(Game game, String name) {
        UUID id = game.plugin.stats().find(name);
        return id == null ? new Stats.Entry() : game.plugin.stats().find(id);
    }

    @Test
    void countsDeathsAndKillsAndKeepsThemAcrossARestart() {
        // Leaving this try block closes the Game and stops the server, and only then is stats.yml
        // checked, so the counts read below come from the file.
        try (Game game = new Game(folder)) {
            game.play("join Alice", "join Bob", "hit Bob Alice", "die Alice ENTITY_ATTACK Bob", "die Bob FALL");
        }
        assertTrue(new File(folder, "plugins/Deathtoll/stats.yml").isFile());
        try (Game game = new Game(folder)) {
            // The lowercase name still finds Alice's record, so lookup by name does not depend on
            // case.
            assertEquals(1, of(game, "alice").deaths);
            assertEquals(0, of(game, "Alice").kills);
            assertEquals(1, of(game, "Bob").kills);
            // A death with no killer counts too (deaths.count all), and ends the streak.
            assertEquals(1, of(game, "Bob").deaths);
            assertEquals(0, of(game, "Bob").streak);
        }
    }

    @Test
    void deathsOutsideTheCoveredWorldsChangeNothing() throws Exception {
        // Game.config takes pairs of old and new text: mode becomes only and the list holds just
        // arena, so a death outside arena must leave every counter at zero.
        Game.config(folder, "mode: except", "mode: only", "list: []", "list: [arena]");
        try (Game game = new Game(folder)) {
            game.play("join Alice", "join Bob", "die Alice ENTITY_ATTACK Bob");
            assertEquals(0, of(game, "Alice").deaths);
            assertEquals(0, of(game, "Bob").kills);
        }
    }

    @Test
    void drawsTheColumnsInTheTabInTheSetLanguage() throws Exception {
        try (Game game = new Game(folder)) {
            String tab = game.play("join Alice", "join Bob", "die Alice ENTITY_ATTACK Bob", "tab");
            // (?s) lets .* run across line breaks; Bob, with one kill, is listed above Alice, with
            // none, under the default kills sort.
            assertTrue(tab.matches("(?s).*Players +Kills +Deaths +Ping\nBob +1 +0\nAlice +0 +1\n2 online\n.*"), tab);
            // Every line is padded to one width, so the client's own columns line up after it.
            assertEquals(Font.width(game.server.player("Bob").getPlayerListName()),
                    Font.width(game.server.player("Alice").getPlayerListName()));
            // The server is still running: config reads the file already written and changes only
            // the language, and reload makes the next tab use it.
            Game.config(folder, "language: en", "language: es");
            assertTrue(game.play("deathtoll reload", "tab").contains("Jugadores"));
        }
    }

    @Test
    void answersPlaceholdersAndLeavesUnknownOnesAsTyped() {
        try (Game game = new Game(folder)) {
            game.play("join Alice", "join Bob", "die Alice ENTITY_ATTACK Bob");
            // Carol never joined, so her line answers from an empty record.
            String out = game.play("papi parse Bob %deathtoll_kills% %deathtoll_ratio% %deathtoll_bogus%",
                    "papi parse Carol %deathtoll_deaths%");
            // Bob has one kill and no deaths, so his ratio shows the kills themselves, 1.00; the
            // unknown placeholder comes back unchanged.
            assertTrue(out.contains("]: 1 1.00 %deathtoll_bogus%\n"), out);
            // A player with no record reads as a fresh one.
            assertTrue(out.contains("]: 0\n"), out);
        }
    }

    @Test
    void aKeyTheStoreRefusesLeavesFreeAndComesBackIntoAConfigWrittenAnew() throws Exception {
        String key = "DTPRO-0123ABCD-0123-4567-89AB-0123456789AB";
        Game.config(folder, "key: \"\"", "key: \"" + key + "\"");
        try (Game game = new Game(folder)) {
            // until is needed because the check runs off the main thread; play alone would return
            // before its line is printed.
            assertTrue(game.until("Polar refused the key").contains("Polar refused the key: The stand-in"));
            assertFalse(game.plugin.pro());
            assertEquals("free", game.plugin.licenseTier());
        }
        // With the config gone, the next start writes a new one, and the key is taken from the
        // copy kept in the shared licence folder.
        new File(folder, "plugins/Deathtoll/config.yml").delete();
        try (Game game = new Game(folder)) {
            assertEquals(key, game.plugin.licenseKey());
            assertTrue(game.output().contains("license.key is back from .coolapps/deathtoll/"));
        }
    }

    @Test
    void sendsTheUsageReportAMinuteAfterStart() throws Exception {
        try (Game game = new Game(folder)) {
            game.play("join Alice");
            // With the tick at start this makes 1198 ticks, short of the 1200 in a minute at 20
            // ticks a second, so no report may show yet.
            String out = game.play("tick 1197");
            assertFalse(out.contains("[stats]"));
            out = game.until("[stats] ");
            assertTrue(out.contains("\"players_online\":1,"), out);
            assertTrue(out.contains("\"license_tier\":\"free\",\"license_provider\":\"none\""), out);
            // No field names a player.
            assertFalse(out.substring(out.indexOf("[stats]")).contains("Alice"));
        }
    }

    @Test
    void cleverKillsStayOffOnFree() {
        try (Game game = new Game(folder)) {
            // Alice's kill of Carol gives her one kill before Bob's thorns kill her.
            game.play("join Alice", "join Bob", "join Carol", "die Carol ENTITY_ATTACK Alice",
                    "die Alice THORNS Bob");
            // On Pro a thorns kill would wipe Alice's kills and credit Bob a clever kill.
            assertEquals(1, of(game, "Alice").kills);
            assertEquals(1, of(game, "Bob").kills);
            assertEquals(0, of(game, "Bob").clever);
        }
    }

    @Test
    void warnsAboutAMistypedSettingAndUsesTheDefault() throws Exception {
        // Both values are misspelt; the file keeps them as typed, and only the values in use fall
        // back to the defaults.
        Game.config(folder, "mode: except", "mode: chansar", "sort: kills", "sort: bravery");
        try (Game game = new Game(folder)) {
            assertTrue(game.output().contains("WARN]: [Deathtoll] worlds.mode: \"chansar\" is neither except nor only"));
            assertTrue(game.output().contains("tab.sort: \"bravery\" is not one of kills, name; using kills."));
            assertTrue(Files.readString(new File(folder, "plugins/Deathtoll/config.yml").toPath()).contains("chansar"));
        }
    }
}
