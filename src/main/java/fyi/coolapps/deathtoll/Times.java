/*
 * Rounds up to whole seconds and shows at most two units, dropping a zero second unit: 90000 ms
 * gives "1m 30s", and 7200000 gives "2h".
 */
package fyi.coolapps.deathtoll;

/** Turns a countdown into the words a player reads: 4m, 1m 30s, 2h. */
final class Times {

    private Times() {
    }

    static String format(long millis) {
        long s = Math.max(0L, (millis + 999L) / 1000L); // round up: 990ms is still 1s away
        if (s < 60L) {
            return s + "s";
        }
        long m = s / 60L;
        s %= 60L;
        if (m < 60L) {
            return s == 0L ? m + "m" : m + "m " + s + "s";
        }
        long h = m / 60L;
        m %= 60L;
        if (h < 24L) {
            return m == 0L ? h + "h" : h + "h " + m + "m";
        }
        // Past a day, minutes are dropped: 90000000 ms is 25 h, which gives "1d 1h".
        long d = h / 24L;
        h %= 24L;
        return h == 0L ? d + "d" : d + "d " + h + "h";
    }
}
