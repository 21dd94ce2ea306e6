/*
 * Decides whether the server runs Free or a paid tier by asking Polar about the key from
 * config.yml, and caches the last answer in license.properties so that a restart or a week-long
 * outage keeps the tier. load runs first to adopt the cached record of the configured key without
 * a network call. check then activates or validates over the injectable Http, and deactivate gives
 * the seat back and deletes the cache. All three are synchronized and share the volatile tier,
 * key, activation and date fields. set and unknown write those fields back through save after
 * every verdict, and the getters read them from any thread without the lock.
 */
package fyi.coolapps.deathtoll;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The Pro license: what {@code license.key} in config.yml is worth, checked with
 * Polar, the plugin's store. Without a key the plugin runs as Free.
 *
 * <p>{@code license.properties} caches what the store last said, plus this
 * server's activation. The key itself lives in config.yml. A key change is picked
 * up at the next check: the activation of the old key is released and the cache
 * record of the new key, if any, is adopted.
 *
 * <p>The protocol: POST {@code /activate} to receive an activation id, POST
 * {@code /validate} with that id to receive the key as Polar holds it, and POST
 * {@code /deactivate} to give the seat back. The HTTP client is injectable so the
 * protocol can be tested without a network.
 */
final class License {

    /** Polar's customer-portal licence-key API. */
    static final String BASE = "https://api.polar.sh/v1/customer-portal/license-keys";

    /** The tiers, from Free up. */
    enum Tier {
        FREE("free", "Free"),
        PRO("pro", "Pro"),
        PRO_LIFETIME("pro_lifetime", "Pro Lifetime");

        /**
         * The id is what save writes to the cache's tier property and what tierOf reads back; the
         * label appears in the checked-with sentences players see.
         */
        final String id, label;

        Tier(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /** POST with a timeout of {@code timeoutSeconds}; the plugin's one network seam. */
    interface Http {
        /**
         * check treats a thrown IOException as Polar being unreachable and leaves the decision to
         * the grace period; every status that does come back, error or not, is read from the
         * Answer.
         */
        Answer post(String url, String json, int timeoutSeconds) throws IOException;
    }

    /**
     * A status code and the raw body text; the default post reads the error stream for 400 and up,
     * so refusals still carry Polar's detail.
     */
    static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Player-facing sentences by message key. Injected by the plugin; a miss answers null. */
    @FunctionalInterface
    interface Words {
        String text(String key);
    }

    /**
     * Volatile so that a source set on one thread is seen by a check on another; the default
     * lambda answers null for every key, so t falls back to its English text.
     */
    private volatile Words words = key -> null;

    /** Sets the sentence source; null falls back to the English defaults. */
    void words(Words w) {
        words = w == null ? (key -> null) : w;
    }

    /** The player-facing sentence for {@code key}, with its {placeholders} filled; English when undefined. */
    private String t(String key, String english, String... pairs) {
        // Looks the sentence up under the license.why. prefix, then replaces each {name} with its
        // value, reading pairs as name, value, name, value; an odd trailing name is ignored.
        // Example: t("no-answer", "Polar did not answer (HTTP {status})", "status", "503") gives
        // "Polar did not answer (HTTP 503)" when no sentence is injected.
        String found = words.text("license.why." + key);
        String out = found == null ? english : found;
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            out = out.replace("{" + pairs[i] + "}", pairs[i + 1]);
        }
        return out;
    }

    /** How far the last good answer carries without the store: a week. */
    static final long GRACE = TimeUnit.DAYS.toMillis(7);
    /** How often a running server asks again. */
    static final long EVERY = TimeUnit.HOURS.toMillis(12);

    /** DTPRO- followed by hex groups of 8-4-4-4-12. */
    private static final Pattern KEY =
            Pattern.compile("DTPRO-[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}");

    /** What a key looks like, for the one who types it into config.yml. */
    static final String KEY_EXAMPLE = "DTPRO-XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX";

    /** Polar's licence-key API: public, and keyed by organisation. */
    String base = "https://api.polar.sh/v1/customer-portal/license-keys";
    /**
     * Trimmed at construction; when it is empty, configured() is false and check stays Free
     * without a network call.
     */
    String orgId;
    /** The Polar benefit each paid tier is covered by, matched exactly. */
    String proBenefit;
    /**
     * When both benefit ids are empty, verdict grants Pro to any granted key of this organisation;
     * when either is set, a benefit that matches neither is refused.
     */
    String lifetimeBenefit;

    /** The network, injectable so tests can check the protocol without speaking to Polar. */
    Http http;

    /** The cache file, license.properties in the license folder. */
    private final File state;
    private final Logger log;

    /**
     * These are written only inside the synchronized load, check and deactivate and the private
     * methods they call, and read without the lock by pro, tier, why and lastCheck.
     */
    private volatile Tier tier = Tier.FREE;
    /**
     * Always held normalized; empty means no key, and save then writes nothing.
     */
    private volatile String key = "";
    /**
     * The activation id Polar gave this server for key; when it is empty, the next check activates
     * instead of validating.
     */
    private volatile String activation = "";
    private volatile String why = "No key: Free.";
    /**
     * Epoch milliseconds. lastValid is when Polar last granted the key, expires is the key's end
     * (0 for none or unknown), and lastCheck is when check last ran, whatever the outcome.
     */
    private volatile long lastValid, expires, lastCheck;

    License(File folder, Logger log, String version) {
        this.state = new File(folder, "license.properties");
        this.log = log;
        /* The Polar ids come from the bundled /license.properties; the system
        properties below override them. */
        Properties built = new Properties();
        // A missing resource leaves built empty and a read error is swallowed, so every id is
        // empty unless a system property supplies it.
        try (InputStream in = License.class.getResourceAsStream("/license.properties")) {
            if (in != null) built.load(in);
        } catch (IOException ignored) {
        }
        // System properties win over the bundled values, and trim makes a value of only spaces
        // count as unset.
        this.orgId = System.getProperty("deathtoll.polarOrg",
                built.getProperty("polar.organization-id", "")).trim();
        this.proBenefit = System.getProperty("deathtoll.polarProBenefit",
                built.getProperty("polar.pro-benefit-id", "")).trim();
        this.lifetimeBenefit = System.getProperty("deathtoll.polarLifetimeBenefit",
                built.getProperty("polar.lifetime-benefit-id", "")).trim();
        this.base = System.getProperty("deathtoll.polarBase",
                "https://api.polar.sh/v1/customer-portal/license-keys");
        // The default client carries version into the User-Agent; tests replace http after
        // construction.
        this.http = (url, json, seconds) -> post(url, json, seconds, version);
    }

    /** Paid features are on. */
    boolean pro() {
        return tier != Tier.FREE;
    }

    Tier tier() {
        return tier;
    }

    /** Why, in one sentence. */
    String why() {
        return why;
    }

    long lastCheck() {
        // Stays 0 until check first runs; load does not set it.
        return lastCheck;
    }

    /** Does this build know its Polar organisation? */
    boolean configured() {
        // Only the organisation id decides this; the benefit ids may stay empty.
        return !orgId.isEmpty();
    }

    /** Keys are compared in one form: trimmed and upper-case. */
    static String normalize(String raw) {
        // Null reads as empty, and Locale.ROOT keeps the upper-casing independent of the server's
        // locale, so a key typed in lower case still matches KEY.
        return raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
    }

    /** Does this look like a Deathtoll Pro key? */
    static boolean wellFormed(String key) {
        // The whole normalized string must match, so surrounding spaces and lower case are
        // accepted but any extra character is not.
        return KEY.matcher(normalize(key)).matches();
    }

    /** Short enough for a chat line, long enough to tell two keys apart. */
    static String mask(String key) {
        String k = normalize(key);
        // A full key is 42 characters and comes out as its first seven (the DTPRO- prefix and one
        // hex digit), three dots and its last four; anything under 12 characters is shown whole.
        return k.length() < 12 ? k : k.substring(0, 7) + "..." + k.substring(k.length() - 4);
    }

    /**
     * Read the cache and adopt its record if it was made for the key in
     * {@code configKey}; within the grace period its tier is taken without a
     * network call.
     */
    synchronized void load(String configKey) {
        // Starts from Free every time, so every early return leaves the server Free until check
        // runs.
        this.key = normalize(configKey);
        this.tier = Tier.FREE;
        Properties p = stored();
        /* The cache stands for THIS key or for nothing: a record of another key is never adopted. */
        if (key.isEmpty() || !key.equals(normalize(p.getProperty("key", "")))) {
            // The dates are cleared as well, so the first check activates afresh and cannot hold a
            // tier on figures that belong to another key.
            this.activation = "";
            this.lastValid = 0;
            this.expires = 0;
            this.why = key.isEmpty() ? t("no-key", "No key: Free.") : t("not-checked", "Not checked with Polar yet.");
            return;
        }
        this.activation = p.getProperty("activation", "");
        this.lastValid = parseLong(p.getProperty("last-valid"));
        this.expires = parseLong(p.getProperty("expires"));
        Tier cached = tierOf(p.getProperty("tier", "free"));
        long now = System.currentTimeMillis();
        // The cache alone grants nothing when it records Free, when lastValid is a week old or
        // more, or when a known expiry has passed. Activation and dates stay loaded, so check can
        // validate the existing seat instead of taking a new one. Example: lastValid six days ago
        // with expires 0 restores the cached tier.
        if (cached == Tier.FREE || now - lastValid >= GRACE || (expires != 0 && expires <= now)) {
            this.why = t("not-checked", "Not checked with Polar yet.");
            return;
        }
        this.tier = cached;
        this.why = t("last-checked", "Last checked with Polar on {when}.",
                "when", String.valueOf(Instant.ofEpochMilli(lastValid)));
    }

    /**
     * The whole protocol. A failure to reach Polar falls back on the grace period.
     *
     * @param configKey the key as it stands in config.yml (empty = none)
     * @param name the server's label on the activation
     * @param timeoutSeconds connect and read timeout
     * @return the line describing the result
     */
    synchronized String check(String configKey, String name, int timeoutSeconds) {
        // A difference from the held key means config.yml was edited since load or the last check.
        String desired = normalize(configKey);
        if (!desired.equals(key)) {
            /* The key changed: release the old key's activation, then adopt the
            new key's own cached record, if there is one. */
            release(timeoutSeconds);
            this.key = desired;
            this.activation = "";
            this.lastValid = 0;
            this.expires = 0;
            // The tier is left as it was, but unknown can hold it only on the new key's own
            // lastValid and expires. These are 0 when the new key has no cached record, so an
            // unreachable store then drops to Free.
            adopt();
        }
        // Stamped before the early returns, so a check that ends on a missing or malformed key
        // still counts as a check.
        this.lastCheck = System.currentTimeMillis();
        if (desired.isEmpty()) {
            return set(Tier.FREE, t("no-key", "No key: Free."));
        }
        // A malformed key never reaches the network.
        if (!wellFormed(desired)) {
            return set(Tier.FREE, t("not-a-key", "The key in config.yml is not a Deathtoll Pro key: they look like {example}.",
                    "example", KEY_EXAMPLE));
        }
        if (!configured()) {
            return set(Tier.FREE, t("not-on-sale", "This build of Deathtoll cannot check keys yet: Pro is not on sale. Free until it is."));
        }

        /* At most two rounds: an activation Polar no longer knows is dropped and re-taken once. */
        for (int attempt = 0; attempt < 2; attempt++) {
            // With an empty activation, this round activates with the server name as its label;
            // otherwise it validates the held id. After a 404 about the activation, the second
            // round therefore activates.
            boolean activate = activation.isEmpty();
            String field = activate
                    ? "\"label\":" + q(name)
                    : "\"activation_id\":" + q(activation);
            // Built by hand; q escapes each value, so a quote or backslash in the server name
            // cannot break the JSON.
            String json = "{\"key\":" + q(desired) + ",\"organization_id\":" + q(orgId) + "," + field + "}";
            Answer answer;
            try {
                answer = http.post(base + (activate ? "/activate" : "/validate"), json, timeoutSeconds);
            } catch (IOException e) {
                // String.valueOf turns a null exception message into the text null instead of
                // throwing.
                return unknown(t("unreachable", "Polar could not be reached ({error})",
                        "error", String.valueOf(e.getMessage())));
            }
            /* 5xx, 429, redirects and unreadable bodies are not taken as Polar's
            verdict: the grace period decides instead. */
            Map<String, Object> body = object(answer.body);
            // A 3xx arrives here because the default client does not follow redirects. A null body
            // covers empty and non-JSON bodies, including a 2xx that cannot be parsed.
            if (answer.status >= 500 || answer.status == 429 || answer.status / 100 == 3 || body == null) {
                return unknown(t("no-answer", "Polar did not answer (HTTP {status})",
                        "status", String.valueOf(answer.status)));
            }
            if (answer.status / 100 != 2) {
                String detail = detail(body);
                // This applies only to a validate round. A 404 whose detail mentions the
                // activation and does not read as the seat limit means Polar dropped this seat, so
                // the loop runs once more with the activation empty, which activates.
                if (!activate && answer.status == 404
                        && detail.toLowerCase(Locale.ROOT).contains("activation") && !atLimit(detail)) {
                    /* The activation is gone at Polar: take a new one. */
                    this.activation = "";
                    continue;
                }
                // Tested for every other refusal, activate included: reaching the seat limit gets
                // its own sentence instead of Polar's wording.
                if (atLimit(detail)) {
                    return set(Tier.FREE, t("elsewhere", "This key is already active on another server. Run /deathtoll license deactivate there first."));
                }
                return set(Tier.FREE, detail.isEmpty()
                        ? t("refused", "Polar refused the key.")
                        : t("refused-detail", "Polar refused the key: {detail}.", "detail", detail));
            }
            if (activate) {
                // The activate answer is the activation object. Its id becomes this server's
                // activation, and its nested license_key is what verdict reads. A missing or
                // non-object license_key becomes null, which verdict reports as unreadable; the
                // new activation stays held either way.
                Object id = body.get("id");
                if (!(id instanceof String) || ((String) id).isEmpty()) {
                    return unknown(t("no-activation", "Polar's answer had no activation"));
                }
                this.activation = (String) id;
                body = body.get("license_key") instanceof Map ? cast(body.get("license_key")) : null;
            }
            return verdict(body);
        }
        return unknown(t("lost-twice", "Polar lost this server's activation twice"));
    }

    /**
     * Give the seat back, drop to Free and delete the cache. Returns the line
     * describing a failed release, or null.
     */
    synchronized String deactivate(int timeoutSeconds) {
        // release runs before key is cleared because it needs both key and activation to address
        // the seat.
        String failed = release(timeoutSeconds);
        // With key empty, save inside set writes nothing, and forget then removes the file, so no
        // record of the old key remains.
        this.key = "";
        set(Tier.FREE, t("no-key", "No key: Free."));
        forget();
        return failed;
    }

    /** On a change of key: adopt the cached activation and dates of that key, leaving the tier alone. */
    private void adopt() {
        // Does nothing for an empty key or when the cache belongs to another key, leaving the
        // zeros that check has just set.
        if (key.isEmpty()) return;
        Properties cached = stored();
        if (!key.equals(normalize(cached.getProperty("key", "")))) return;
        this.activation = cached.getProperty("activation", "");
        this.lastValid = parseLong(cached.getProperty("last-valid"));
        this.expires = parseLong(cached.getProperty("expires"));
    }

    /** The cache as it stands; a read error is logged and reads as empty. */
    private Properties stored() {
        Properties p = new Properties();
        if (state.exists()) {
            try (InputStream in = new FileInputStream(state)) {
                p.load(in);
            } catch (IOException | IllegalArgumentException e) {
                log.warning("license.properties: " + e.getMessage());
            }
        }
        return p;
    }

    /** Delete the cache file. */
    private void forget() {
        // A failure to delete is only logged; deactivate still returns normally.
        if (state.exists() && !state.delete()) {
            log.warning("Could not delete license.properties; its activation is gone, and the "
                    + "next check takes a new one.");
        }
    }

    /**
     * Give this server's seat back to Polar and forget the activation either way.
     * Returns the line describing a failure, or null when the seat was released,
     * unknown to Polar, or never taken.
     */
    private String release(int timeoutSeconds) {
        // With nothing to release, or no organisation to address it with, no network call is made
        // and the result is null.
        if (key.isEmpty() || activation.isEmpty() || !configured()) {
            this.activation = "";
            return null;
        }
        String json = "{\"key\":" + q(key) + ",\"organization_id\":" + q(orgId)
                + ",\"activation_id\":" + q(activation) + "}";
        try {
            Answer answer = http.post(base + "/deactivate", json, timeoutSeconds);
            // The activation is forgotten whatever Polar answers, so a failed release is not
            // repeated on the next check.
            this.activation = "";
            // A 404 counts as released because Polar no longer knows the seat. Example: 204 and
            // 404 both give null, and 500 gives the HTTP sentence.
            return answer.status / 100 == 2 || answer.status == 404
                    ? null
                    : t("deactivate-http", "Polar answered HTTP {status}", "status", String.valueOf(answer.status));
        } catch (IOException e) {
            this.activation = "";
            return t("deactivate-unreachable",
                    "Polar could not be reached ({error}); the seat frees itself when the key is used "
                            + "elsewhere and you deactivate it from your Polar account",
                    "error", String.valueOf(e.getMessage()));
        }
    }

    /** Read a licence-key object the way Polar writes it. */
    private String verdict(Map<String, Object> key) {
        // status must be a string; a null map comes from an activate answer without a license_key
        // object.
        if (key == null || !(key.get("status") instanceof String)) {
            return unknown(t("unreadable", "Polar's answer could not be read"));
        }
        /* A key of another Polar organisation is not a Deathtoll key. */
        Object org = key.get("organization_id");
        // An absent or non-string organization_id is not held against the key; only a different
        // string refuses it.
        if (org instanceof String && !org.equals(orgId)) {
            return set(Tier.FREE, t("other-product", "That key is not for Deathtoll Pro."));
        }
        String benefit = key.get("benefit_id") instanceof String ? (String) key.get("benefit_id") : "";
        Tier granted;
        // Lifetime is tried before Pro, so PRO_LIFETIME wins if both benefit ids are equal.
        // Example: with only proBenefit set, a key whose benefit_id equals it gets PRO, and any
        // other benefit is refused.
        if (!lifetimeBenefit.isEmpty() && benefit.equals(lifetimeBenefit)) {
            granted = Tier.PRO_LIFETIME;
        } else if (!proBenefit.isEmpty() && benefit.equals(proBenefit)) {
            granted = Tier.PRO;
        } else if (proBenefit.isEmpty() && lifetimeBenefit.isEmpty()) {
            /* Without configured benefits the tiers cannot be told apart: Pro. */
            granted = Tier.PRO;
        } else {
            return set(Tier.FREE, t("other-product", "That key is not for Deathtoll Pro."));
        }
        // Anything other than granted, in any letter case, drops to Free. revoked has its own
        // sentence, and other statuses are named as Polar spells them, lower-cased.
        String status = ((String) key.get("status")).toLowerCase(Locale.ROOT);
        if (!status.equals("granted")) {
            return set(Tier.FREE, status.equals("revoked")
                    ? t("revoked", "The key was revoked (a subscription that ended, or a refund).")
                    : t("status", "The key is {status}.", "status", status));
        }
        /* A lifetime licence has no expiry. */
        long end = granted == Tier.PRO_LIFETIME ? 0 : instant(key.get("expires_at"));
        long now = System.currentTimeMillis();
        // An expires_at that is missing or unreadable is 0 here and counts as no expiry.
        if (end != 0 && end <= now) {
            return set(Tier.FREE, t("expired", "The key expired on {when}.",
                    "when", String.valueOf(Instant.ofEpochMilli(end))));
        }
        // Dates are stamped only on an unexpired grant; a refusal leaves lastValid as it was, and
        // because the tier becomes Free, unknown will not hold on it.
        this.expires = end;
        this.lastValid = now;
        return set(granted, end != 0
                ? t("checked-until", "Checked with Polar: {tier}, until {when}.",
                        "tier", granted.label, "when", String.valueOf(Instant.ofEpochMilli(end)))
                : t("checked", "Checked with Polar: {tier}.", "tier", granted.label));
    }

    /** The store was not heard: within the grace period the tier holds, otherwise Free. */
    private String unknown(String what) {
        long now = System.currentTimeMillis();
        // Holding needs all three conditions: a paid tier now, lastValid less than GRACE ago, and
        // no known expiry passed. Example: lastValid three days ago keeps the tier and names
        // lastValid plus seven days in the sentence.
        if (tier != Tier.FREE && now - lastValid < GRACE && (expires == 0 || expires > now)) {
            this.why = t("holds", "{what}; Pro holds until {until}, or until Polar answers.", "what", what, "until", String.valueOf(Instant.ofEpochMilli(lastValid + GRACE)));
            // Uses save rather than set, so the held tier and any activation taken this round are
            // cached unchanged.
            save();
            return why;
        }
        return set(Tier.FREE, t("free-until", "{what}. Free until Polar answers.", "what", what));
    }

    /**
     * Every verdict passes through here, so what players are told and what the cache holds change
     * together.
     */
    private String set(Tier to, String why) {
        this.tier = to;
        this.why = why;
        save();
        return why;
    }

    /**
     * Cache what Polar said, with this server's activation. Without an activation
     * of our own, a cached record of another key that still holds an activation
     * is left as it stands.
     */
    private void save() {
        // With no key there is nothing to tie a record to; deactivate relies on this before
        // forget.
        if (key.isEmpty()) return;
        if (activation.isEmpty()) {
            Properties known = stored();
            String cachedKey = normalize(known.getProperty("key", ""));
            // Example: after a key change from A to B whose release failed, B has no activation
            // yet while the file still holds A with an activation. The file is then left alone
            // rather than overwritten by B's empty record.
            if (!cachedKey.isEmpty() && !cachedKey.equals(key)
                    && !known.getProperty("activation", "").isEmpty()) {
                return;
            }
        }
        Properties p = new Properties();
        p.setProperty("key", key);
        p.setProperty("activation", activation);
        p.setProperty("tier", tier.id);
        p.setProperty("last-valid", String.valueOf(lastValid));
        p.setProperty("expires", String.valueOf(expires));
        File parent = state.getParentFile();
        // If the parent cannot be created, the save is skipped without a log line; the state still
        // stands in memory.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return;
        try (OutputStream out = new FileOutputStream(state)) {
            p.store(out, "Deathtoll Pro: what Polar last said about the key in config.yml, "
                    + "with this server's activation. It is kept outside plugins/Deathtoll/ so that a "
                    + "reset keeps the license; /deathtoll license deactivate removes it.");
        } catch (IOException e) {
            log.warning("Could not save license.properties: " + e.getMessage());
        }
    }

    /** Does Polar's refusal say the key's activation limit is reached? */
    static boolean atLimit(String detail) {
        // Matched on Polar's wording, not on a code: any detail containing limit or only allows
        // counts, in any letter case.
        String lower = detail.toLowerCase(Locale.ROOT);
        return lower.contains("limit") || lower.contains("only allows");
    }

    private static Tier tierOf(String id) {
        for (Tier tier : Tier.values()) {
            // An unknown or missing id reads as FREE, so a damaged cache never grants a tier.
            if (tier.id.equals(id)) return tier;
        }
        return Tier.FREE;
    }

    private static long parseLong(String value) {
        try {
            // Null, blank or non-numeric values read as 0, which load and unknown treat as never
            // validated or as no expiry.
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long instant(Object iso) {
        // Returns epoch milliseconds, or 0 for anything absent or unreadable, which verdict treats
        // as no expiry.
        if (!(iso instanceof String) || ((String) iso).trim().isEmpty()) return 0;
        String text = ((String) iso).trim();
        try {
            return Instant.parse(text).toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        /* Fallbacks: an explicit offset, then a timestamp without a zone read as UTC. */
        try {
            // Tried in turn, each failure falling to the next. Example: 2030-01-01T00:00:00 fails
            // both earlier parses and is read as UTC, while three failures give 0.
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                return Instant.parse(text + "Z").toEpochMilli();
            } catch (DateTimeParseException e2) {
                return 0;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(String body) {
        try {
            // An exception from Json.parse, a null body, or JSON that is not an object all give
            // null, which check reads as no answer.
            Object parsed = Json.parse(body == null ? "" : body);
            return parsed instanceof Map ? (Map<String, Object>) parsed : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Polar's reason for refusing, made safe to show: either {@code detail} as a
     * string or the {@code msg} of its first entry, with control characters
     * blanked, this key masked and the length capped.
     */
    private String detail(Map<String, Object> body) {
        Object raw = body.get("detail");
        // A string detail is taken as it is, a non-empty list of objects gives its first entry's
        // msg, and anything else gives empty, which check reports as a bare refusal.
        String text = raw instanceof String ? (String) raw : "";
        if (raw instanceof List && !((List<?>) raw).isEmpty()
                && ((List<?>) raw).get(0) instanceof Map) {
            Object first = ((Map<?, ?>) ((List<?>) raw).get(0)).get("msg");
            text = first instanceof String ? (String) first : "";
        }
        // Control characters become spaces so the text stays on one chat line, the held key is
        // masked if Polar echoes it, and anything over 160 characters is cut to 160 plus three
        // dots.
        text = text.replaceAll("[\\p{Cntrl}]", " ").trim();
        if (!key.isEmpty()) text = text.replace(key, mask(key));
        return text.length() > 160 ? text.substring(0, 160) + "..." : text;
    }

    /** A JSON string, escaped. */
    private static String q(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static Answer post(String url, String json, int timeoutSeconds, String version) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx comes back as its own status, which check treats as
        // no answer.
        conn.setInstanceFollowRedirects(false);
        // Converts the one timeout in seconds to milliseconds for both connecting and reading.
        conn.setConnectTimeout(timeoutSeconds * 1000);
        conn.setReadTimeout(timeoutSeconds * 1000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "Deathtoll/" + version
                + " (Minecraft plugin; +https://plugins.example/deathtoll)");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        // From 400 up the body is on the error stream, since getInputStream throws for those
        // statuses; a null error stream gives an empty body.
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream reading = in) {
                byte[] buffer = new byte[4096];
                int read;
                // Reading stops once the body holds 1 << 18 bytes (256 KiB), or up to one 4 KiB
                // buffer past that, because the size is tested before each write; the rest is left
                // unread.
                while ((read = reading.read(buffer)) > 0 && body.size() < (1 << 18)) {
                    body.write(buffer, 0, read);
                }
            }
        }
        conn.disconnect();
        return new Answer(status, new String(body.toByteArray(), StandardCharsets.UTF_8));
    }
}
