/*
 * The rules of the plug-in's parts, each class on its own: times, draws, font widths, the world
 * list's rewrite, the ledger, the settings' fallbacks and warnings, the licence folder, the
 * licence's refusals, the usage report's helpers, the banner, JSON and the world rule.
 */
package fyi.coolapps.deathtoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PartsTest {

    /** Collects what a Logger says, so warnings can be asserted. */
    private static final class Log extends Handler {
        final List<String> lines = new ArrayList<>();
        final Logger logger = Logger.getAnonymousLogger();

        Log() {
            logger.setUseParentHandlers(false);
            logger.addHandler(this);
        }

        @Override public void publish(LogRecord r) { lines.add(r.getLevel() + " " + r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}

        void expect(String... parts) {
            for (String part : parts) {
                assertTrue(lines.stream().anyMatch(l -> l.contains(part)), part + " in " + lines);
            }
        }
    }

    @TempDir File dir;

    private static String str(Object... values) {
        return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(" "));
    }

    private static Settings settings(String yaml, Log log) throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        c.loadFromString(yaml);
        return Settings.load(c, log.logger);
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void timesRoundUpAndShowAtMostTwoUnits() {
        assertEquals("0s 1s 1m 1m 30s", str(Times.format(-5000), Times.format(10), Times.format(59_001), Times.format(90_000)));
        assertEquals("2h 1h 1m 1h", str(Times.format(7_200_000), Times.format(3_690_000), Times.format(3_630_000)));
        assertEquals("1d 1d 1h 1d 1h", str(Times.format(86_400_000), Times.format(90_000_000), Times.format(90_060_000)));
    }

    @Test
    void drawSpansAtLeastHundredAndSkipsNonPositive() {
        double[] chances = {30, -5, 20};
        double[] over = {80, 70};
        assertEquals("100.0 150.0 0 2 2 -1 1 1", str(Draw.span(chances), Draw.span(over), Draw.pick(chances, 0),
                Draw.pick(chances, 0.3), Draw.pick(chances, 0.45), Draw.pick(chances, 0.6), Draw.pick(new double[] {0, 10}, 0),
                Draw.pick(over, 0.99)));
    }

    @Test
    void fontMeasuresCodesAndBold() {
        // a is 6, i 2, f 5, a bold a 7; an unknown code keeps bold, a closing marker is measured.
        assertEquals("13 6 14 13 7 12 6", str(Font.width("aif"), Font.width("&cX"), Font.width("&lab"),
                Font.width("§la§Rb"), Font.width("&l&kx"), Font.width("a&"), Font.width("\u4e00")));
    }

    @Test
    void fontPadIsExactWhenExactSaysSoAndRoundsUpOtherwise() {
        assertEquals("", Font.pad(-3) + Font.pad(0));
        for (int p = 1; p <= 60; p++) {
            int least = p;
            while (!Font.exact(least)) least++;
            assertEquals(least, Font.width(Font.pad(p)), "pad(" + p + ")");
            assertEquals(!Arrays.asList(1, 2, 3, 6, 7, 11).contains(p), Font.exact(p), "exact(" + p + ")");
        }
        // The bold part comes last and is closed by the text after it.
        assertEquals("  §l §r", Font.pad(13));
        assertEquals("§l §c", Font.pad(5, "§c"));
    }

    @Test
    void configTextReplacesOnlyTheWorldList() {
        List<String> names = Arrays.asList("x", "y\"z\\");
        List<String> x = Collections.singletonList("x");
        String flow = "[\"x\", \"y\\\"z\\\\\"]";
        assertEquals(flow, ConfigText.flow(names));
        String crlf = "# top\r\nworlds: # here\r\n  # note\r\n  mode: only\r\n  list: [a, b] # old\r\ntab:\n  on: 1\r\n";
        assertEquals(crlf.replace("[a, b]", flow).replace(":\n", ":\r\n"), ConfigText.withWorlds(crlf, names));
        assertEquals("worlds:\n  list: [\"x\"]\n\nother: 1\n",
                ConfigText.withWorlds("worlds:\n  list:\n  - a\n  # gone\n    - b\n\nother: 1\n", x));
        assertEquals("worlds:\n  list: [\"x\"] # kept\nnext: 2",
                ConfigText.withWorlds("worlds:\n  list: [a,  # kept\n    b,\n    c]\nnext: 2", x));
        // A '#' inside quotes is part of a name, not a comment.
        assertEquals("worlds:\n  list: []", ConfigText.withWorlds("worlds:\n  list: [\"a #b\"]", Collections.emptyList()));
        // An apostrophe inside a plain name opens no quote, so the comment is found and the list ends.
        assertEquals("worlds:\n  list: [\"x\"] # c\nnext: [2]", ConfigText.withWorlds("worlds:\n  list: [O'Brien, w] # c\nnext: [2]", x));
        for (String none : new String[] {"tab:\n  list: [a]\n", "worlds: x\n  list: [a]\n", "  worlds:\n    list: [a]\n",
                "worlds:\n  mode: only\ntab:\n  list: [a]\n", "worlds:\n  mode: only\n"}) {
            assertNull(ConfigText.withWorlds(none, names), none);
        }
    }

    @Test
    void statsRoundTripThroughStatsYml() throws Exception {
        Log log = new Log();
        File file = new File(dir, "stats.yml");
        Stats stats = new Stats(file, log.logger);
        UUID a = put(stats, "Alex", 7, 2, 1);
        Stats.Entry e = stats.of(a);
        e.streak = 3;
        e.wiped = 4;
        e.cooldownUntil = 123_456_789_012L;
        UUID b = put(stats, "Bo", 0, 0, 0);
        stats.save();
        String text = read(file);
        assertEquals(text.indexOf("cooldown-until"), text.lastIndexOf("cooldown-until"));

        Stats back = new Stats(file, log.logger);
        back.load();
        Stats.Entry r = back.find(a);
        assertEquals("2 Alex 7 2 3 1 4 123456789012 0", str(back.size(), r.name, r.kills, r.deaths, r.streak, r.clever,
                r.wiped, r.cooldownUntil, back.find(b).cooldownUntil));

        UUID c = UUID.randomUUID();
        write(file, "players:\n  not-a-uuid: {name: X, kills: 3}\n  " + UUID.randomUUID() + ": 7\n  " + c
                + ": {name: Neg, kills: -4, deaths: -1, streak: -2, clever: -3, wiped: -9, cooldown-until: -5}\n");
        back.load();
        Stats.Entry n = back.find(c);
        assertEquals("1 0 0 0 0 0 -5", str(back.size(), n.kills, n.deaths, n.streak, n.clever, n.wiped, n.cooldownUntil));

        write(file, "players: [unclosed\n");
        back.load();
        assertEquals(0, back.size());
        log.expect("SEVERE stats.yml could not be read");
        // Even a save that is asked for leaves the unreadable file as it was.
        back.save();
        assertEquals("players: [unclosed\n", read(file));
    }

    @Test
    void statsSavesOnlyWhenDirtyAndRetriesAfterAFailedSave() {
        Log log = new Log();
        File file = new File(dir, "stats.yml");
        Stats stats = new Stats(file, log.logger);
        UUID a = UUID.randomUUID();
        stats.of(a).kills = 1;
        stats.saveIfDirty();
        assertFalse(file.exists());

        stats.name(a, "A");
        assertTrue(file.mkdir());
        stats.saveIfDirty();
        log.expect("WARNING stats.yml could not be saved");
        assertTrue(file.delete());
        stats.saveIfDirty();
        assertTrue(file.isFile());

        assertTrue(file.delete());
        stats.name(a, "A");
        stats.saveIfDirty();
        assertFalse(file.exists());
    }

    @Test
    void statsTopExcludesIdleAndBreaksTies() {
        Stats stats = new Stats(new File(dir, "stats.yml"), Logger.getAnonymousLogger());
        UUID alice = put(stats, "alice", 5, 0, 0);
        UUID bob = put(stats, "Bob", 5, 0, 0);
        UUID carl = put(stats, "carl", 9, 3, 0);
        UUID eve = put(stats, "eve", 0, 2, 0);
        UUID fay = put(stats, "fay", 10, 2, 0);
        stats.of(put(stats, "dan", 0, 0, 0)).streak = 4;
        UUID nameless = UUID.randomUUID();
        stats.of(nameless).clever = 1;

        assertEquals(Arrays.asList(fay, carl, alice, bob, nameless, eve), ids(stats.top("kills", 10)));
        assertEquals(Arrays.asList(fay, alice, bob, carl, nameless, eve), ids(stats.top("Ratio", 10)));
        assertEquals(Arrays.asList(nameless, fay), ids(stats.top("clever", 2)));
        assertEquals("3.0 9.0", str(Stats.value(stats.of(carl), "deaths"), Stats.value(stats.of(carl), null)));

        assertEquals(str(alice, null, nameless.toString().substring(0, 8)),
                str(stats.find("ALICE"), stats.find("nobody"), stats.nameOf(nameless)));
        assertEquals(Arrays.asList("alice", "Bob", "carl", "dan", "eve", "fay"), stats.knownNames());

        Locale was = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("5.00 10.00", str(Stats.ratio(stats.of(fay)), Stats.ratio(stats.of(put(stats, "x", 10, 0, 0)))));
        } finally {
            Locale.setDefault(was);
        }
    }

    private static UUID put(Stats stats, String name, int kills, int deaths, int clever) {
        UUID id = UUID.randomUUID();
        stats.name(id, name);
        stats.of(id).kills = kills;
        stats.of(id).deaths = deaths;
        stats.of(id).clever = clever;
        return id;
    }

    private static List<UUID> ids(List<Map.Entry<UUID, Stats.Entry>> top) {
        return top.stream().map(Map.Entry::getKey).collect(Collectors.toList());
    }

    @Test
    void settingsTakeDefaultsAndLooseFormsWithoutWarnings() throws Exception {
        Log log = new Log();
        Settings d = settings("", log);
        assertEquals("en true EXCEPT KILLS AUTO {name} [NAME, SCORE, DEATHS] [Sin clan, Not in a team] PVP ALL 180 false true",
                str(d.language, d.banner, d.worlds.mode, d.sort, d.heads, d.line, d.columns, d.none, d.kills, d.deaths,
                        d.cooldownMinutes, d.on(Clever.Type.PUSHED_FALL), d.on(Clever.Type.ANVIL)));
        assertEquals("true minecraft:entity.lightning_bolt.thunder 1.0 1.0 SERVER true",
                str(d.sound.enabled, d.sound.key, d.sound.volume, d.sound.pitch, d.sound.reach, d.reward.empty()));

        Settings s = settings("language: Español\nbanner: \"Off\"\nworlds: {mode: ' ONLY ', list: ' nether '}\n"
                + "tab: {sort: Name, number: Deaths, no-clan: []}\nkills: {count: ' All '}\n"
                + "clever: {cooldown-minutes: 90.4, types: {pushed-fall: 'sí', anvil: 'no'},\n"
                + "  messages: {Bed_Explosion: '&c{victim}', void: '  '},\n"
                + "  sound: {sound: Entity_Wither_Death, reach: '12.7', pitch: 2}}\n", log);
        assertEquals(Collections.emptyList(), log.lines);
        assertEquals("es false ONLY [nether] NAME DEATHS [] ALL 90 true false {BED_EXPLOSION=&c{victim}}",
                str(s.language, s.banner, s.worlds.mode, s.worlds.worlds, s.sort, s.number, s.none, s.kills,
                        s.cooldownMinutes, s.on(Clever.Type.PUSHED_FALL), s.typesOn().contains("anvil"), s.messages));
        assertEquals("entity.wither.death BLOCKS 13 2.0", str(s.sound.key, s.sound.reach, s.sound.blocks, s.sound.pitch));
    }

    @Test
    void settingsWarnAboutMistypedValuesAndFallBack() throws Exception {
        Log log = new Log();
        Settings s = settings("language: fr\nbanner: maybe\nworlds: {mode: chansar}\ntab: {heads: sometimes, line: '  '}\n"
                + "clever: {cooldown-minutes: -5, lightning: {bolts: 50}, messages: {nonsense: x},\n"
                + "  sound: {sound: 'bad key!', volume: 150, pitch: 'NaN', reach: far, seconds: lots}}\n", log);
        assertEquals("en true EXCEPT AUTO {name} 0 20 {}",
                str(s.language, s.banner, s.worlds.mode, s.heads, s.line, s.cooldownMinutes, s.bolts, s.messages));
        assertEquals("false  100.0 1.0 SERVER 0 0", str(s.sound.enabled, s.sound.key, s.sound.volume, s.sound.pitch,
                s.sound.reach, s.sound.blocks, s.sound.seconds));
        log.expect("language: \"fr\"", "banner: \"maybe\"", "mode: \"chansar\"",
                "heads: \"sometimes\" is not one of auto, on, off",
                "minutes: -5 is outside 0 to 525600", "bolts: 50 is outside", "messages: \"nonsense\"", "sound: \"bad key!\"",
                "volume: 150 is outside", "reach: \"far\"", "seconds: \"lots\" is not a number");
        assertEquals(11, log.lines.size(), String.join("\n", log.lines));

        Settings far = settings("clever: {sound: {reach: 0}}", log);
        assertEquals("BLOCKS 64", str(far.sound.reach, far.sound.blocks));
        log.expect("clever.sound.reach: 0 is outside 1 to 10000 blocks; using 64.");
    }

    @Test
    void settingsColumnsDropRepeatsAndPutNameFirst() throws Exception {
        Log log = new Log();
        assertEquals("[SCORE, NAME]", str(settings("tab: {columns: [score, name, ' Score ', latency]}", log).columns));
        log.expect("tab.columns: Score is listed twice", "\"latency\" is not a column");
        assertEquals("[NAME, SCORE, DEATHS]", str(settings("tab: {columns: [score, deaths]}", log).columns));
        log.expect("tab.columns has no name: it is put first.");
        assertEquals("[NAME, PING]", str(settings("tab: {columns: ' Ping '}", log).columns));
    }

    @Test
    void settingsRewardsSkipWhatCannotBeGiven() throws Exception {
        Log log = new Log();
        Settings s = settings("clever:\n  reward:\n    items:\n"
                + "      - diamond 3\n      - {material: emerald, amount: 5000}\n      - nope 2\n      - air\n"
                + "      - {material: gold_ingot, amount: lots}\n      - 'minecraft:iron_ingot 2.6'\n      - {material: dirt}\n"
                + "    commands: ['//give {player} diamond', '/', ' say hi ']\n"
                + "    random:\n      - {chance: '12.5%', commands: [a]}\n      - {chance: 0, commands: [b]}\n"
                + "      - {chance: x, commands: [c]}\n      - {chance: 50, items: [nope]}\n      - just text\n"
                + "    by-type:\n      anvil: {random: [{chance: 60, commands: [a]}, {chance: 70, commands: [b]}]}\n"
                + "      thorns: {commands: [t], random: 5}\n      void: 3\n      nonsense: {commands: [x]}\n", log);
        assertEquals("[DIAMOND 3, EMERALD 2304, GOLD_INGOT 1, IRON_INGOT 3, DIRT 1]",
                str(s.reward.items.stream().map(i -> i.material + " " + i.amount).collect(Collectors.toList())));
        assertEquals("[give {player} diamond, say hi] 1 12.5 [a] null", str(s.reward.commands, s.reward.random.size(),
                s.reward.random.get(0).chance, s.reward.draw(0.1).commands, s.reward.draw(0.2)));
        Settings.Reward thorns = s.rewardFor(Clever.Type.THORNS);
        assertEquals("[b] [t] []", str(s.rewardFor(Clever.Type.ANVIL).draw(0.99).commands, thorns.commands, thorns.random));
        assertEquals(s.reward, s.rewardFor(Clever.Type.VOID));
        log.expect("items: amount 5000 is outside 1 to 2304", "items: \"nope\" is not", "items: \"air\" is not",
                "items: amount \"lots\" is not a number", "random[2]: chance 0 is not", "random[3]: chance \"x\" is not",
                "random[4].items: \"nope\"", "random[4] gives no items", "random[5]: expected",
                "anvil.random: the chances add up to 130%", "thorns.random: expected", "void has no items",
                "by-type: \"nonsense\"");
    }

    @Test
    void licenseFolderPrepareMovesFilesIntoTheSharedFolder() throws Exception {
        Log log = new Log();
        File data = new File(dir, "plugins/Deathtoll");
        write(new File(data, "license.properties"), "mine");
        write(new File(data, "other.txt"), "old");
        File shared = new File(dir, ".coolapps/deathtoll");
        write(new File(shared, "other.txt"), "kept");
        write(new File(dir, ".coolapps/README.txt"), "hand-written");

        File got = LicenseFolder.prepare(data, "deathtoll", log.logger, "license.properties", "other.txt", "missing.txt");
        assertEquals(shared.getAbsoluteFile(), got);
        assertEquals("mine kept old hand-written false", str(read(new File(shared, "license.properties")),
                read(new File(shared, "other.txt")), read(new File(data, "other.txt")),
                read(new File(dir, ".coolapps/README.txt")), new File(data, "license.properties").exists()));
        log.expect("INFO The license moved to .coolapps/deathtoll/");
        assertEquals(new File("/.coolapps/x"), LicenseFolder.of(new File("/Deathtoll"), "x"));
    }

    @Test
    void licenseFolderPrepareFallsBackAndUndoesCopies() throws Exception {
        Log log = new Log();
        File data = new File(dir, "a/plugins/Deathtoll");
        write(new File(data, "license.properties"), "mine");
        write(new File(dir, "a/.coolapps"), "a file, not a folder");
        assertEquals(data, LicenseFolder.prepare(data, "deathtoll", log.logger, "license.properties"));
        log.expect("WARNING .coolapps/deathtoll/ in the server's folder cannot be written");
        assertEquals("mine", read(new File(data, "license.properties")));

        // The second copy fails (no sub/ in the shared folder), so the first is taken back.
        File other = new File(dir, "b/plugins/Deathtoll");
        write(new File(other, "license.properties"), "mine");
        write(new File(other, "sub/key"), "k");
        assertEquals(other, LicenseFolder.prepare(other, "deathtoll", log.logger, "license.properties", "sub/key"));
        assertEquals("mine", read(new File(other, "license.properties")));
        assertFalse(new File(dir, "b/.coolapps/deathtoll/license.properties").exists());
    }

    @Test
    void licenseFolderKeepsAKeyCopyOnlyInASharedFolder() throws Exception {
        File shared = new File(dir, ".coolapps/deathtoll");
        assertTrue(shared.mkdirs());
        assertEquals("true DTPRO-AB true DTPRO-CD 1 true 0 true", str(LicenseFolder.saveKey(shared, "  DTPRO-AB  ", "c"),
                LicenseFolder.savedKey(shared), LicenseFolder.saveKey(shared, "DTPRO-CD", "c"), LicenseFolder.savedKey(shared),
                shared.list().length, LicenseFolder.saveKey(shared, " ", "c"), shared.list().length,
                LicenseFolder.saveKey(shared, null, "c")));
        write(new File(shared, LicenseFolder.KEY_FILE), "key=\\uZZZZ");
        assertEquals("", LicenseFolder.savedKey(shared));

        File plain = new File(dir, "plain");
        write(new File(plain, LicenseFolder.KEY_FILE), "key=DTPRO-X");
        assertEquals(" true key=DTPRO-X", str(LicenseFolder.savedKey(plain), LicenseFolder.saveKey(plain, "DTPRO-Y", "c"),
                read(new File(plain, LicenseFolder.KEY_FILE))));

        File ghost = new File(dir, ".coolapps/ghost");
        assertFalse(LicenseFolder.saveKey(ghost, "DTPRO-Y", "c") || ghost.exists());
    }

    private static final String KEY = "DTPRO-0123ABCD-4567-89AB-CDEF-0123456789AB";

    /** A License whose network is {@code http}, counting the calls. */
    private static License license(File folder, List<String> calls, License.Http http) {
        License l = new License(folder, new Log().logger, "test");
        l.orgId = "org-1";
        l.proBenefit = "";
        l.lifetimeBenefit = "";
        l.base = "https://polar.invalid";
        l.http = (url, json, seconds) -> {
            calls.add(url);
            return http.post(url, json, seconds);
        };
        return l;
    }

    /** An answer whose body is written with ' for ". */
    private static License.Answer answer(int status, String body) {
        return new License.Answer(status, body.replace('\'', '"'));
    }

    @Test
    void licenseKeepsMalformedAndUnsoldKeysOffTheNetwork() {
        List<String> calls = new ArrayList<>();
        License l = license(dir, calls, (u, j, s) -> { throw new AssertionError("no call expected"); });
        assertEquals("No key: Free.", l.check("", "srv", 5));
        assertTrue(l.check(KEY + "0", "srv", 5).contains("is not a Deathtoll Pro key"));
        l.orgId = "";
        // Lower case and spaces still make a key; without an organisation it is not on sale.
        assertTrue(l.check(" " + KEY.toLowerCase(Locale.ROOT) + " ", "srv", 5).contains("Pro is not on sale"));
        assertFalse(l.pro());
        assertEquals(Collections.emptyList(), calls);
        assertEquals("DTPRO-0...89AB SHORT", str(License.mask(KEY), License.mask(" short ")));
    }

    @Test
    void licenseRefusalsAndSilenceLeaveFree() throws Exception {
        String x200 = String.join("", Collections.nCopies(200, "x"));
        String key = ",'license_key':{'status':";
        Object[][] cases = {
            {answer(403, "{'detail':'Key " + KEY + "\\nwas disabled'}"),
                "refused the key: Key " + License.mask(KEY) + " was disabled."},
            {answer(403, "{'detail':[{'msg':'License key only allows 2 activations'}]}"),
                "This key is already active on another server."},
            {answer(422, "{'detail':'Activation limit reached'}"), "already active on another server"},
            {answer(403, "{'detail':'" + x200 + "'}"), "Polar refused the key: " + x200.substring(40) + "...."},
            {answer(403, "{}"), "Polar refused the key."},
            {new IOException("timed out"), "Polar could not be reached (timed out). Free until Polar answers."},
            {answer(503, "{}"), "Polar did not answer (HTTP 503). Free until Polar answers."},
            {answer(200, "{'id': oops}"), "Polar did not answer (HTTP 200)"},
            {answer(200, "{'x':0" + key + "'revoked'}}"), "Polar's answer had no activation"},
            {answer(200, "{'id':'act'}"), "Polar's answer could not be read. Free until Polar answers."},
            {answer(200, "{'id':'act'" + key + "'revoked','organization_id':'org-2'}}"), "That key is not for Deathtoll Pro."},
            {answer(200, "{'id':'act'" + key + "'revoked','organization_id':'org-1'}}"), "The key was revoked"},
            {answer(200, "{'id':'act'" + key + "'Disabled'}}"), "The key is disabled."},
            {answer(200, "{'id':'act'" + key + "'granted','expires_at':'2020-01-01T00:00:00'}}"),
                "The key expired on 2020-01-01T00:00:00Z."},
        };
        for (int i = 0; i < cases.length; i++) {
            Object reply = cases[i][0];
            File folder = new File(dir, "case" + i);
            List<String> calls = new ArrayList<>();
            License l = license(folder, calls, (u, j, s) -> {
                if (reply instanceof IOException) throw (IOException) reply;
                return (License.Answer) reply;
            });
            String why = l.check(KEY, "srv", 5);
            assertTrue(why.contains((String) cases[i][1]), i + ": " + why);
            assertEquals(why + " FREE 1", str(l.why(), l.tier(), calls.size()));
            File cache = new File(folder, "license.properties");
            assertTrue(!cache.exists() || read(cache).contains("tier=free"), i + ": cache");
        }
    }

    @Test
    void telemetryEndpointTakesHttpsOrLoopbackHttpOnly() {
        for (String ok : new String[] {"https://a.io/t", " HTTPS://A.io:8443/t ", "http://localhost:8080/t", "http://127.0.0.1/t",
                "HTTP://[::1]:9000/"}) {
            assertEquals(ok.trim(), String.valueOf(Telemetry.endpoint(ok)), ok);
        }
        for (String bad : new String[] {"http://a.io/t", "http://127.0.0.2/", "ftp://a.io/", "https://u:p@a.io/",
                "https://a.io/?k", "https://a.io/#f", "https:///t", "https://a b/", "", null}) {
            assertNull(Telemetry.endpoint(bad), String.valueOf(bad));
        }
    }

    @Test
    void telemetryHelpersEscapeTrimAndCut() {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("s", "a\"b\\c\n\u001fé");
        o.put("n", 18);
        o.put("b", true);
        o.put("z", null);
        o.put("q\"", 2.5);
        assertEquals("{\"s\":\"a\\\"b\\\\c\\u000a\\u001fé\",\"n\":18,\"b\":true,\"z\":null,\"q\\\"\":2.5}", Telemetry.json(o));
        assertEquals("1.21.4 1.20 -x ", str(Telemetry.minecraftVersion("1.21.4-R0.1-SNAPSHOT"),
                Telemetry.minecraftVersion("1.20"), Telemetry.minecraftVersion("-x"), Telemetry.minecraftVersion(null)));
        assertEquals(64, Telemetry.text(" \u0007" + String.join("", Collections.nCopies(70, "v"))).length());
        assertEquals("ab", Telemetry.text("  a\tb\u0000 ") + Telemetry.text(null));
    }

    @Test
    void bannerLineSeparatorFollowsTheEncoding() {
        assertEquals("Deathtoll v1.2 \u00b7 Pro \u00b7 plugins.example", Banner.line("1.2", "Pro", true));
        assertEquals("Deathtoll v1.2 | Free | plugins.example", Banner.line("1.2", "Free", false));
    }

    @Test
    void jsonReadsValuesAndRefusesMalformedText() {
        Object map = Json.parse("{\"a\":[1,\"x\",true,null],\"b\":{\"c\":2.5}}");
        assertTrue(map instanceof Map);
        assertEquals("{a=[1.0, x, true, null], b={c=2.5}} [] x 3.0",
                str(map, Json.parse("[]"), Json.parse("\"x\""), Json.parse("3")));
        for (String bad : new String[] {"{a:1}", "{\"a\":1} x", "[1,", "{'a':1}", "{\"a\":1,}"}) {
            assertThrows(RuntimeException.class, () -> Json.parse(bad), bad);
        }
    }

    @Test
    void worldRuleReadsModesAndApplies() {
        assertEquals("EXCEPT ONLY null null", str(WorldRule.mode(" Except "), WorldRule.mode("ONLY"), WorldRule.mode("chansar"),
                WorldRule.mode(null)));
        WorldRule except = new WorldRule(WorldRule.Mode.EXCEPT, Collections.singletonList("world_nether"));
        WorldRule only = new WorldRule(WorldRule.Mode.ONLY, Collections.singletonList("world"));
        assertEquals("true false true false false", str(except.applies("world"), except.applies("world_nether"),
                only.applies("world"), only.applies("World"), only.applies("other")));
    }
}
