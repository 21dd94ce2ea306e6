/*
 * Builds the start-up text in two forms: multi-line ASCII art from `art`, and a single line from
 * `line` whose separator depends on a flag. `consoleIsUtf8` works out from system properties and
 * the default charset whether that flag should be true.
 */
package fyi.coolapps.deathtoll;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

// The start-up banner. The art is plain ASCII; only the separator in the one-line form
// depends on the console's encoding.
final class Banner {

    private Banner() {
    }

    // "DEATHTOLL" in ASCII art, followed by the version, the tier and the web address.
    static String art(String version, String tier) {
        // The leading line break starts the first art row at the beginning of a line. The
        // backslashes are doubled only because of Java string escaping.
        return "\n"
                + " ___  ___   _ _____ _  _ _____ ___  _    _\n"
                + "|   \\| __| /_\\_   _| || |_   _/ _ \\| |  | |\n"
                + "| |) | _| / _ \\| | | __ | | || (_) | |__| |__\n"
                + "|___/|___/_/ \\_\\_| |_||_| |_| \\___/|____|____|\n"
                + "v" + version + " - " + tier + " - plugins.example";
    }

    // The one-line form, with a middle dot as separator on UTF-8 consoles and a pipe otherwise.
    static String line(String version, String tier, boolean utf8) {
        // A pipe is used unless the flag says UTF-8, so consoles with other encodings never get a
        // garbled middle dot.
        String sep = utf8 ? " \u00b7 " : " | ";
        return "Deathtoll v" + version + sep + tier + sep + "plugins.example";
    }

    // Whether the console writes UTF-8: "stdout.encoding" first, then "sun.stdout.encoding",
    // else the default charset. Any failure counts as not UTF-8.
    static boolean consoleIsUtf8() {
        String name = System.getProperty("stdout.encoding");
        // A blank value counts as unset, so the fallback property is tried.
        if (name == null || name.trim().isEmpty()) {
            name = System.getProperty("sun.stdout.encoding");
        }
        try {
            // `Charset.forName` throws runtime exceptions for illegal or unsupported names, and
            // the catch below turns those into `false`.
            Charset cs = name == null || name.trim().isEmpty()
                    ? Charset.defaultCharset() : Charset.forName(name.trim());
            return StandardCharsets.UTF_8.equals(cs);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
