/*
 * Rewrites the "list:" value under the top-level "worlds:" section of YAML text while leaving
 * every other line as it was. `withWorlds` splits the text into lines and finds the section, then
 * the first "list:" key indented under it. It works out how many following lines the old value
 * spans: a single line, a flow list over several lines, or block "- " items. Those lines become
 * one line built by `flow`. The text is joined back using CRLF if the input had any, else LF. A
 * null result means the text was not touched.
 */
package fyi.coolapps.deathtoll;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Replaces the world list in config text while leaving every other line, comment and
// line ending as it was.
final class ConfigText {

    private ConfigText() {
    }

    /**
     * Matches only "worlds:" at the very start of a line, with nothing but an optional comment
     * after it. "worlds: x" or an indented "worlds:" does not match.
     */
    private static final Pattern SECTION = Pattern.compile("^worlds\\s*:\\s*(#.*)?$");
    /**
     * The required leading whitespace keeps this to nested keys. Group 1 keeps the indent for the
     * new line, and group 2 is everything after the colon.
     */
    private static final Pattern LIST = Pattern.compile("^(\\s+)list\\s*:(.*)$");

    // The text with "list:" under the top-level "worlds:" section set to the given names,
    // or null when the section or its list cannot be found.
    static String withWorlds(String text, List<String> names) {
        // If any CRLF appears, every line is rejoined with CRLF, so mixed endings come out
        // uniform.
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        // The limit of -1 keeps trailing empty strings, so a final newline in the input survives
        // the join.
        String[] lines = text.split("\r?\n", -1);
        int section = -1;
        for (int i = 0; i < lines.length; i++) {
            if (SECTION.matcher(lines[i]).matches()) {
                section = i;
                break;
            }
        }
        if (section < 0) {
            return null;
        }
        for (int i = section + 1; i < lines.length; i++) {
            String line = lines[i];
            if (blankOrComment(line)) {
                continue;
            }
            // Safe because blank lines were skipped just above, so the line has a first character.
            if (!Character.isWhitespace(line.charAt(0))) {
                // A line flush left ends the section without a list in it.
                return null;
            }
            Matcher m = LIST.matcher(line);
            if (!m.matches()) {
                // Other nested keys in the section, such as a mode key, are passed over while
                // searching for the list.
                continue;
            }
            String indent = m.group(1);
            String value = m.group(2);
            String comment = trailingComment(value);
            int end = i + 1;
            // For example, " [a, b] # old" gives the comment "# old" and the bare value "[a, b]".
            // A closed inline list like this leaves `end` at i + 1, so only the list line is
            // replaced.
            String bare = bare(value);
            // For example, "list: [a," followed by "  b]" replaces both lines. If no later line
            // ends in ']', `end` reaches the end of the text and everything after the list line is
            // dropped.
            if (bare.startsWith("[") && !bare.endsWith("]")) {
                // A flow list over several lines: replace up to the line that ends in ']', so a
                // ']' inside a quoted name on the way does not end it.
                for (; end < lines.length && !bare(lines[end]).endsWith("]"); end++) {}
                if (end < lines.length) {
                    end++;
                }
            } else if (bare.isEmpty()) {
                // A block list: replace the "- " items below it, skipping blanks and comments.
                for (int j = end; j < lines.length; j++) {
                    if (item(lines[j], indent.length())) {
                        end = j + 1;
                    } else if (!blankOrComment(lines[j])) {
                        break;
                    }
                }
            }
            List<String> out = new ArrayList<>();
            for (int n = 0; n < i; n++) {
                out.add(lines[n]);
            }
            // A trailing comment on the list line is kept.
            out.add(indent + "list: " + flow(names) + (comment.isEmpty() ? "" : " " + comment));
            for (int n = end; n < lines.length; n++) {
                out.add(lines[n]);
            }
            StringBuilder joined = new StringBuilder();
            for (int n = 0; n < out.size(); n++) {
                if (n > 0) {
                    joined.append(newline);
                }
                joined.append(out.get(n));
            }
            return joined.toString();
        }
        return null;
    }

    // A YAML flow list of double-quoted names, with backslashes and quotes escaped.
    static String flow(List<String> names) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // For example, the names [a"b, c] give ["a\"b", "c"].
            sb.append('"').append(names.get(i).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.append(']').toString();
    }

    private static boolean blankOrComment(String line) {
        String t = line.trim();
        return t.isEmpty() || t.startsWith("#");
    }

    // A "- " list item indented at least as far as the list key.
    private static boolean item(String line, int indent) {
        String t = line.trim();
        // A lone "-" counts as an empty item.
        if (!t.equals("-") && !t.startsWith("- ")) {
            return false;
        }
        int n = 0;
        while (n < line.length() && Character.isWhitespace(line.charAt(n))) {
            n++;
        }
        // An item indented at least as deep as "list:" counts, so items at the same indent as the
        // key are included.
        return n >= indent;
    }

    // A value without its trailing comment, trimmed.
    private static String bare(String value) {
        String comment = trailingComment(value);
        return comment.isEmpty() ? value.trim() : value.substring(0, value.lastIndexOf(comment)).trim();
    }

    // The trailing comment of a value: a '#' outside quotes, at the start or after whitespace.
    // A quote opens only where a name starts, so the apostrophe in O'Brien is part of the name.
    private static String trailingComment(String rest) {
        boolean single = false;
        boolean dbl = false;
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            boolean start = i == 0 || Character.isWhitespace(rest.charAt(i - 1))
                    || "[,".indexOf(rest.charAt(i - 1)) >= 0;
            if ((dbl && c == '\\') || (single && c == '\'' && rest.startsWith("'", i + 1))) {
                // An escape inside quotes, \" or '', stays in the name, so its second character
                // is passed over.
                i++;
            } else if (c == '"' && !single && (dbl || start)) {
                dbl = !dbl;
            } else if (c == '\'' && !dbl && (single || start)) {
                single = !single;
            } else if (c == '#' && !single && !dbl && (i == 0 || Character.isWhitespace(rest.charAt(i - 1)))) {
                return rest.substring(i).trim();
            }
        }
        return "";
    }
}
