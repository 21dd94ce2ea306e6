/*
 * Reads the JSON bodies that Polar answers with into plain Java values: objects as
 * Map<String, Object>, arrays as List, and strings, numbers, true, false and null as they are.
 * Gson, which servers ship beside the Bukkit API, does the reading; a malformed body throws a
 * RuntimeException, which License takes as no answer.
 */
package fyi.coolapps.deathtoll;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;

// JSON text to maps, lists and scalars.
final class Json {

    // Strict, so that text which only looks like JSON (unquoted names, trailing garbage) is
    // refused rather than guessed at.
    private static final Gson GSON = new GsonBuilder().setStrictness(Strictness.STRICT).create();

    private Json() {
    }

    static Object parse(String text) {
        return GSON.fromJson(text, Object.class);
    }
}
