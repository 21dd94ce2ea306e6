/*
 * Measures how many screen pixels chat text takes, using a per-character width table filled once
 * when the class loads. It also builds runs of plain and bold spaces that fill a given pixel gap.
 * width() walks the string, skips two-character formatting codes and adds one pixel per character
 * while bold is on. pad() and exact() follow the same rounding rules, so callers can check
 * beforehand whether padding will land on the exact width.
 */
package fyi.coolapps.deathtoll;

import java.util.Arrays;

/**
 * Vanilla Minecraft font width table for exact screen-pixel layout.
 */
final class Font {
    private static final String TABLE =
        " 4!2\"4'2(4)4*4,2.2:2;2<5>5@7I4[4]4`3f5i2k5l3t4{4|2}4~7\u00A12\u00A48\u00A62\u00A84\u00A98\u00AA5" +
        "\u00AB7\u00AD4\u00AE8\u00B05\u00B25\u00B35\u00B43\u00B67\u00B72\u00B94\u00BA5\u00BB7\u00BC8\u00BD8\u00BE8" +
        "\u00CC4\u00CD4\u00CE4\u00CF4\u00D07\u00EC3\u00ED3\u00EE4\u00EF4\u010F8\u01107\u01117\u01268\u01277\u01285" +
        "\u01295\u012A4\u012B4\u012C5\u012D5\u012E4\u012F3\u01304\u01312\u01335\u01375\u01385\u013A3\u013C3\u013E4" +
        "\u01404\u01417\u01425\u01498\u01634\u01655\u01674\u017F4\u01807\u01818\u01847\u01857\u01877\u01887\u01897" +
        "\u018A8\u01917\u01937\u01959\u01964\u01974\u01995\u019A4\u019D7\u01A08\u01A18\u01A28\u01A38\u01A48\u01AB4" +
        "\u01AC7\u01AD4\u01AF8\u01B08\u01B37\u01B48\u01C02\u01C14\u01C32\u01C98\u01CF4\u01D04\u01E47\u01E57\u01E95" +
        "\u01F69\u020A5\u020B5\u021B4\u02218\u02344\u02358\u02365\u023D7\u02437\u02448\u02477\u02487\u02497\u024A7" +
        "\u024B7\u024C7\u024D7\u024E8\u024F8";

    private static final int USUAL = 6;
    /**
     * Indexed by char value; characters at or past its length are never looked up here and take
     * USUAL in of().
     */
    private static final int[] WIDTHS = new int[592];

    static {
        Arrays.fill(WIDTHS, USUAL);
        // Reads the string as character/width-digit pairs. A lone trailing character is ignored, a
        // repeated character keeps its last width, and every key must be below WIDTHS.length or
        // class loading fails.
        for (int i = 0; i + 1 < TABLE.length(); i += 2) {
            WIDTHS[TABLE.charAt(i)] = TABLE.charAt(i + 1) - '0';
        }
    }

    private Font() {}

    static int of(char c) {
        return c < WIDTHS.length ? WIDTHS[c] : USUAL;
    }

    /** Rendered pixel width of a (color-coded) string in the chat font. */
    static int width(String text) {
        int w = 0;
        boolean bold = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A marker plus the next character is a formatting code and adds no width, while a
            // marker at the very end is measured as a normal character. Codes other than l, hex
            // digits and r leave bold as it was.
            if ((c == '&' || c == '§') && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                if (code == 'l') bold = true;
                else if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f') || code == 'r') bold = false;
                i++;
                continue;
            }
            // Bold text is one pixel wider per character, so a bold run of three characters costs
            // their widths plus 3.
            w += of(c) + (bold ? 1 : 0);
        }
        return w;
    }

    /** Padding of spaces (width 4) and bold spaces (width 5) covering the given pixels.
     *  Widths that can't be built exactly are rounded up (1-3 to 4, 6/7 to 8, 11 to 12).
     *  A reset ("§r") follows the bold part so the bold does not carry over. */
    static String pad(int pixels) {
        return pad(pixels, "§r");
    }

    static String pad(int pixels, String after) {
        if (pixels <= 0) return "";
        int p = pixels;
        // Gaps with no exact mix of 4s and 5s are raised, since for 6, 7 and 11 the formula below
        // would give a negative count of plain spaces (7: r=3, q=(7-15)/4=-2).
        if (p < 4) p = 4;
        else if (p == 6 || p == 7) p = 8;
        else if (p == 11) p = 12;
        // Uses r bold spaces of 5 and q plain spaces of 4. For 13, r=1 and q=(13-5)/4=2, giving
        // 4+4+5=13.
        int r = p % 4;
        int q = (p - 5 * r) / 4;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < q; i++) s.append(' ');
        // Bold spaces go last, so the text after them (a reset by default) ends the bold before
        // anything the caller appends.
        if (r > 0) {
            s.append("§l");
            for (int i = 0; i < r; i++) s.append(' ');
            s.append(after);
        }
        return s.toString();
    }

    /** True if the pixel width can be matched exactly by pad().
     *  1-3, 6, 7 and 11 can't and get rounded up. */
    static boolean exact(int pixels) {
        // Mirrors pad(): these are the values its rounding leaves unchanged, and 0 yields an empty
        // string.
        return pixels == 0 || pixels == 4 || pixels == 5 || pixels == 8
            || pixels == 9 || pixels == 10 || pixels >= 12;
    }
}
