/*
 * /deathtoll and its subcommands, run from the console and by players through the stand-in
 * server: what each answers, what it changes, and who may use it.
 */
package fyi.coolapps.deathtoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts its own Game in a fresh folder and closes it through try-with-resources, so no
 * ledger, config or licence state carries over.
 */
class CommandTest {

    @TempDir
    File folder;

    /**
     * The plug-in's config.yml as it sits on disk inside the test folder, read again at each call
     * so edits by commands show.
     */
    private String config() throws Exception {
        return Files.readString(new File(folder, "plugins/Deathtoll/config.yml").toPath());
    }

    @Test
    void overviewListsOnlyWhatTheSenderMayUse() {
        try (Game game = new Game(folder)) {
            String console = game.play("deathtoll");
            // The console holds every permission, so it sees the admin usage lines; with the Free
            // tier no clever kinds are listed.
            assertTrue(console.contains("Deathtoll v0.1.1 - Free"), console);
            assertTrue(console.contains("Clever kills on: none"), console);
            assertTrue(console.contains("/deathtoll telemetry"), console);
            String player = game.play("join Bob", "as Bob deathtoll");
            assertTrue(player.contains("[Bob] /deathtoll top"), player);
            // Bob, not opped, lacks ADMIN, so no admin usage line reaches him.
            assertFalse(player.contains("reset"), player);
            // The whole answer is one line, so nothing else is sent after the refusal.
            assertEquals("[Bob] You may not use that.\n", game.play("as Bob deathtoll reset Bob"));
            // Opping Bob grants ADMIN, and the same reset now runs.
            assertTrue(game.play("op Bob", "as Bob deathtoll reset Bob").contains("[Bob] Bob's record is wiped."));
        }
    }

    @Test
    void statsAndTopReadTheLedgerOfOnlineAndOfflinePlayers() {
        try (Game game = new Game(folder)) {
            // Bob quits after the kill, so the stats lookups below find him as an offline player.
            game.play("join Alice", "join Bob", "die Alice ENTITY_ATTACK Bob", "quit Bob");
            // "bob" in lower case still finds Bob, and a sender with no name argument gets their
            // own record.
            String out = game.play("as Alice deathtoll stats", "deathtoll stats bob", "deathtoll stats Zed");
            assertTrue(out.contains("[Alice] Alice: 0 kills, 1 deaths, ratio 0.00, streak 0, clever kills 0"), out);
            assertTrue(out.contains("Bob: 1 kills, 0 deaths, ratio 1.00, streak 1"), out);
            assertTrue(out.contains("Clever-kill cooldown left: none"), out);
            assertTrue(out.contains("Nobody called Zed is known here."), out);
            out = game.play("deathtoll top", "as Alice deathtoll top deaths", "deathtoll top bravery");
            // Bob's one kill ranks him above Alice's zero.
            assertTrue(out.contains("1. Bob - 1\n") && out.indexOf("1. Bob") < out.indexOf("2. Alice - 0"), out);
            assertTrue(out.contains("[Alice] 1. Alice - 1"), out);
            // The unknown figure is echoed back with the list of valid ones.
            assertTrue(out.contains("bravery is not a figure: kills, deaths, ratio or clever."), out);
        }
    }

    @Test
    void resetWipesTheRecordInStatsAndTab() {
        try (Game game = new Game(folder)) {
            game.play("join Alice", "join Bob", "die Alice ENTITY_ATTACK Bob");
            String out = game.play("deathtoll reset Alice", "deathtoll reset Bob", "deathtoll stats Alice",
                    "deathtoll stats Bob", "tab", "deathtoll reset Zed");
            assertTrue(out.contains("Alice: 0 kills, 0 deaths, ratio 0.00, streak 0"), out);
            assertTrue(out.contains("Bob: 0 kills, 0 deaths, ratio 0.00, streak 0"), out);
            // The tab's own lines show both rows at zero after the resets.
            assertTrue(out.matches("(?s).*\nAlice +0 +0\nBob +0 +0\n.*"), out);
            assertTrue(out.contains("Nobody called Zed is known here."), out);
        }
    }

    @Test
    void worldsAddAndRemoveRewriteTheListAndKeepTheComments() throws Exception {
        try (Game game = new Game(folder)) {
            String out = game.play("deathtoll worlds add arena", "join Alice", "join Bob");
            assertTrue(out.contains("Deaths count in every world except: arena"), out);
            // The list is written back in quoted flow form on its own line.
            assertTrue(config().contains("  list: [\"arena\"]\n"));
            game.play("deathtoll worlds add world", "die Alice ENTITY_ATTACK Bob");
            // With the players' world now left out, Alice's death is not counted.
            assertEquals(0, game.plugin.stats().of(game.server.player("Alice").getUniqueId()).deaths);
            out = game.play("deathtoll worlds remove arena", "deathtoll worlds remove world");
            assertTrue(out.endsWith("Deaths count in every world except: none\n"), out);
            // The comment above the list line survives the rewrite.
            assertTrue(config().contains("# /deathtoll worlds add|remove <world> edits this line.\n  list: []\n"));
            // The list line is cut out of the file, so the next add finds nothing to edit and must
            // leave the file as it was.
            Game.config(folder, "  list: []\n", "");
            String before = config();
            assertTrue(game.play("deathtoll worlds add arena").contains("config.yml has no worlds.list to edit"));
            assertEquals(before, config());
        }
    }

    @Test
    void reloadReadsTheConfigAgainAndChecksAChangedKey() throws Exception {
        try (Game game = new Game(folder)) {
            assertTrue(game.plugin.telemetry().running());
            // One edit turns telemetry off and puts in a key, so the reload both stops telemetry
            // and starts a licence check.
            Game.config(folder, "enabled: true\n\nlicense", "enabled: false\n\nlicense",
                    "key: \"\"", "key: \"dtpro-0123abcd-0123-4567-89ab-0123456789ab\"");
            assertTrue(game.play("deathtoll reload").contains("config.yml and the messages are read again."));
            assertFalse(game.plugin.telemetry().running());
            // The check runs off the main thread, so the test waits for its log line.
            assertTrue(game.until("Polar refused the key").contains("Polar refused the key: The stand-in"));
            String out = game.play("deathtoll license");
            assertTrue(out.contains("Licence: Free. Polar refused the key"), out);
            assertTrue(out.contains("Key: DTPRO-0...89AB, last checked: 20"), out);
        }
    }

    @Test
    void licenseDeactivateTakesTheKeyOutOfConfigAndTheSharedCopy() throws Exception {
        // The key is in config.yml before the plug-in starts, so onEnable writes the shared copy
        // checked below.
        Game.config(folder, "key: \"\"", "key: \"DTPRO-0123ABCD-0123-4567-89AB-0123456789AB\"");
        try (Game game = new Game(folder)) {
            File copy = new File(folder, ".coolapps/deathtoll/license-key.properties");
            assertTrue(copy.isFile());
            game.play("deathtoll license deactivate");
            // Deactivation answers later from the scheduler, so the test waits for its line.
            assertTrue(game.until("The key is taken out of config.yml: Free.").contains("Free."));
            assertTrue(config().contains("  key: \"\"\n"));
            assertFalse(copy.exists());
            assertTrue(game.play("deathtoll license").contains("Key: none"));
        }
    }

    @Test
    void telemetryShowsTheStateAndTheReportAsSent() throws Exception {
        try (Game game = new Game(folder)) {
            String out = game.play("deathtoll telemetry");
            assertTrue(out.contains("Usage statistics: on, sent to 127.0.0.1, installation id "
                    + game.plugin.telemetry().id()), out);
            assertTrue(out.contains("Last attempt: none yet"), out);
            assertTrue(out.contains("Report: {\"schema\":1,"), out);
            game.play("tick 1199");
            game.until("[stats]");
            Thread.sleep(200);
            assertTrue(game.play("deathtoll telemetry").contains(", delivered (HTTP 204)"));
        }
    }

    @Test
    void tabCompletionOffersSubcommandsNamesAndFigures() {
        try (Game game = new Game(folder)) {
            game.play("join Alice", "join Bob");
            // A space after the command means an empty first word, so the console, which may run
            // every subcommand, is offered all seven in order.
            assertTrue(game.play("complete deathtoll ").contains("[stats, top, reset, reload, worlds, license, telemetry]"));
            // "a" matches Alice regardless of case, and not Bob.
            assertTrue(game.play("complete deathtoll stats a").contains("[Alice]"));
            // The empty second word after top offers all four figures.
            assertTrue(game.play("complete deathtoll top ").contains("[kills, deaths, ratio, clever]"));
        }
    }
}
