/*
 * The plug-in on the stand-in server, as the tests play it: the server lives in a folder, loads
 * Deathtoll from the test class path as it would from the jar, and takes console lines as typed.
 * play gives what the server printed for those lines; until waits for what asynchronous tasks
 * print, letting ticks pass meanwhile. One tick passes at the start, for the licence check.
 */
package fyi.coolapps.deathtoll;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

final class Game implements AutoCloseable {

    final File folder;
    final StandInServer server;
    final Deathtoll plugin;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Starts a server in the folder with Deathtoll and the other plug-ins named. */
    Game(File folder, String... present) {
        this.folder = folder;
        server = new StandInServer(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
        for (String name : present) {
            server.load(name);
        }
        plugin = (Deathtoll) server.load(Game.class.getClassLoader());
        server.enable();
        // The licence is checked off the main thread on the first tick. Its line is awaited here,
        // so that it does not fall among the lines that a test plays.
        int from = output().length();
        server.tick(1);
        for (int i = 0; i < 100 && !output().substring(from).contains("]: [Deathtoll] "); i++) {
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Writes config.yml before the first start, with these lines replaced in the default. */
    static void config(File folder, String... replacements) throws IOException {
        File file = new File(folder, "plugins/Deathtoll/config.yml");
        String text = Files.exists(file.toPath()) ? Files.readString(file.toPath())
                : new String(Game.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The lines, as typed at the console, and what the server printed for them. */
    String play(String... lines) {
        int from = output().length();
        for (String line : lines) {
            server.line(line);
        }
        return output().substring(from);
    }

    /** Lets ticks pass until the output holds the text, for at most five seconds. */
    String until(String text) {
        for (int i = 0; i < 100 && !output().contains(text); i++) {
            sleep();
            server.tick(1);
        }
        return output();
    }

    @Override
    public void close() {
        server.stop();
    }
}
