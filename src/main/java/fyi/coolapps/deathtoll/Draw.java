/*
 * Maps a roll from 0 to 1 onto weighted chances. `span` sets the range, which is at least 100.
 * `pick` walks through the chances in order. For example, chances [30, -5, 20] have a span of 100:
 * a roll of 0.45 gives index 2, and a roll of 0.6 gives -1.
 */
package fyi.coolapps.deathtoll;

// Weighted draws over a list of chances.
final class Draw {

    private Draw() {
    }

    // The range a roll covers: the sum of the positive chances, but at least 100.
    static double span(double[] chances) {
        double sum = 0;
        for (double c : chances) {
            sum += Math.max(0, c);
        }
        return Math.max(100, sum);
    }

    // The index the roll (0 to 1) lands on, or -1 when it lands past all chances.
    static int pick(double[] chances, double roll) {
        // Because the span is at least 100, chances summing below 100 leave a stretch at the top
        // that picks nothing.
        double at = roll * span(chances);
        double upTo = 0;
        for (int i = 0; i < chances.length; i++) {
            if (chances[i] <= 0) {
                continue; // Chances of zero or less are never picked.
            }
            upTo += chances[i];
            if (at < upTo) {
                return i;
            }
        }
        return -1;
    }
}
