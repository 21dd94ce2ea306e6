/*
 * Turns a config section into one object of final fields. Each field is read once, through small
 * helpers (bool, word, integer, number, strings) that take a fallback when the key is absent and
 * log a warning when the value cannot be understood or falls outside its range. The private
 * constructor is reached only through load, and it reads the keys in a fixed order. Rewards are
 * built by reward, fixed and item into nested Reward, Prize and Item objects. At run time the
 * plugin asks rewardFor, on and typesOn for the reward and the kinds of clever death in force.
 */
package fyi.coolapps.deathtoll;

import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The plugin's settings, read from the config.
 *
 * <p>Everything that can be mistyped is corrected here in one place, where a
 * warning in the console says how. If the file says "chansar" in worlds.mode,
 * the worlds are read as except, and this constructor is the one to say so.</p>
 */
final class Settings {

    /** The language of the messages: en or es. */
    final String language;

    /** Whether the banner is shown. */
    final boolean banner;

    /** The worlds, already read. */
    final WorldRule worlds;

    /** Whether the tab is touched at all. */
    final boolean tab;

    /** How the ranking reads: by kills or by name. */
    enum Sort { KILLS, NAME }
    final Sort sort;

    /** The number by each name: none, the kills or the deaths. */
    enum Number { NONE, KILLS, DEATHS }
    final Number number;

    /** Whether the tab carries the plugin's header and footer. */
    final boolean header;

    /** Whether the heads are painted: on, off, or by whether it can. */
    enum Heads { AUTO, ON, OFF }
    final Heads heads;

    /** The line, already read from the file as it was typed. */
    final String line;

    /** A column of the tab, with the language key of its heading and whether it holds a number. */
    enum Column {
        /**
         * The declaration order matters: valueOf in the constructor matches these names, and the
         * name column is put at index 0 when it is missing. The label is a language key, not the
         * word shown, so "latency" in the file is not a column even though PING's key is
         * "tab-latency".
         */
        CLAN("tab-clan", false), RANK("tab-rank", false),
        NAME("tab-players", false),
        SCORE("tab-score", true), DEATHS("tab-deaths", true),
        PING("tab-latency", true);

        /** The language key of its name. */
        final String label;
        /** Whether it holds a number. */
        final boolean number;

        Column(final String label, final boolean number) {
            this.label = label;
            this.number = number;
        }
    }

    /** The columns that carry something, already read, in the order the file has them. */
    final java.util.List<Column> columns;

    /** Where the clan is read from, already set up; the empty string if it is read from nowhere. */
    final String clan;

    /** Where the rank is read from, already set up; the empty string if it is read from nowhere. */
    final String rank;

    /** The clan names that stand for having no clan, already set up. */
    final java.util.List<String> none;

    /** The word before the name, already set up. */
    final String prefix;

    /** Which deaths are counted: all of them, or the ones to another player only. */
    enum Count { ALL, PVP }

    /** Which kills are counted. */
    final Count kills;

    /** Which deaths are counted. */
    final Count deaths;

    /** Whether the clever deaths are recognised at all. */
    final boolean clever;

    /** What is reset: kills and deaths both, or the kills only. */
    enum Reset { BOTH, KILLS }
    final Reset reset;

    /** Whether clever deaths are broadcast. */
    final boolean broadcast;

    /** The cooldown in minutes; zero for none. */
    final int cooldownMinutes;

    /** Which kinds of clever death are to be taken. */
    final java.util.EnumMap<Clever.Type, Boolean> types;

    /** What a kind of death puts in the chat instead, already read; the absent keeps the default. */
    final java.util.EnumMap<Clever.Type, String> messages;

    /** How far the sound carries. */
    enum Reach { SERVER, WORLD, INVOLVED, BLOCKS }

    /** The form of a sound key, with an optional namespace. */
    private static final java.util.regex.Pattern SOUND_KEY =
            java.util.regex.Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_./-]+");

    /** The sound, described whole: what it is, how loud and how high, and how far it carries. */
    static final class Sound {
        /** Whether a death makes a sound at all. */
        final boolean enabled;
        /** The key of the sound; the empty key reads as no sound at all. */
        final String key;
        /**
         * Kept within 0 to 100 by number() in sound(); an absent key gives 1.0.
         */
        final float volume;
        /**
         * Kept within 0.5 to 2.0 by number() in sound(); an absent key gives 1.0.
         */
        final float pitch;
        /**
         * SERVER unless clever.sound.reach names another reach or gives a usable number of blocks.
         */
        final Reach reach;
        /** What {@link Reach#BLOCKS} reaches; zero otherwise. */
        final int blocks;
        /** The seconds setting of the sound. */
        final int seconds;

        Sound(final boolean enabled, final String key, final float volume,
                final float pitch, final Reach reach, final int blocks, final int seconds) {
            this.enabled = enabled;
            this.key = key;
            this.volume = volume;
            this.pitch = pitch;
            this.reach = reach;
            this.blocks = blocks;
            this.seconds = seconds;
        }
    }

    /**
     * Built by sound() during construction, so it is never null once load returns.
     */
    final Sound sound;

    /** How many lightning bolts strike on a clever death; zero is no bolt at all. */
    final int bolts;

    /** An item to give: a material and an amount. */
    static final class Item {
        final org.bukkit.Material material;
        /**
         * Between 1 and 2304 (64 * 36) when it comes from item(), which clamps anything outside
         * that range.
         */
        final int amount;
        Item(final org.bukkit.Material material, final int amount) {
            this.material = material;
            this.amount = amount;
        }
    }

    /** One prize of a random draw: its chance and what it gives. */
    static final class Prize {

        /** Its chance, in percent, the way the file has it. */
        final double chance;

        /** What it gives. */
        final Reward gives;

        Prize(final double chance, final Reward gives) {
            // Stored as written, not scaled to 100. reward() only warns when the chances add up to
            // more than 100.
            this.chance = chance;
            this.gives = gives;
        }
    }

    /** What a kind of clever death gives, already read from the file. */
    static final class Reward {

        /** What is given in the hand. */
        final java.util.List<Item> items;

        /** What is dispatched in the console. */
        final java.util.List<String> commands;

        /** The prizes of the random draw, from the file; empty when there is no {@code random}. */
        final java.util.List<Prize> random;

        /** The chances of {@link #random}, the way the file has them, for the draw. */
        private final double[] chances;

        Reward(final java.util.List<Item> items, final java.util.List<String> commands) {
            // Used by fixed() and for a missing section. A Reward built this way has no prizes, so
            // empty() depends on the items and commands alone.
            this(items, commands, java.util.Collections.emptyList());
        }

        Reward(final java.util.List<Item> items, final java.util.List<String> commands,
                final java.util.List<Prize> random) {
            // The lists are copied and then wrapped, so changes the caller makes to its own lists
            // afterwards do not reach this Reward.
            this.items = java.util.Collections.unmodifiableList(new java.util.ArrayList<>(items));
            this.commands = java.util.Collections.unmodifiableList(new java.util.ArrayList<>(commands));
            this.random = java.util.Collections.unmodifiableList(new java.util.ArrayList<>(random));
            // The chances array runs parallel to random: index i holds random.get(i).chance, so an
            // index returned by Draw.pick in draw() names the matching prize directly.
            this.chances = new double[random.size()];
            for (int i = 0; i < chances.length; i++) {
                this.chances[i] = random.get(i).chance;
            }
        }

        /** Whether there is nothing to give at all: no items, no commands, no prizes. */
        boolean empty() {
            // reward() checks this on each prize's own items and commands, so a prize that gives
            // nothing is skipped before it reaches the list.
            return items.isEmpty() && commands.isEmpty() && random.isEmpty();
        }

        /**
         * Draws a prize.
         *
         * @param roll the roll to draw with.
         * @return what the prize drawn gives; {@code null} when none is drawn.
         */
        Reward draw(final double roll) {
            // A negative index from Draw.pick means no prize was drawn. The Reward returned is the
            // prize's own, built by fixed(), so it carries items and commands but never a further
            // random list.
            final int drawn = Draw.pick(chances, roll);
            return drawn < 0 ? null : random.get(drawn).gives;
        }
    }

    /** Whether clever deaths give rewards. */
    final boolean rewardEnabled;

    /**
     * Read from clever.reward's items, commands and random keys. Its by-type subsection is not
     * part of it; that goes into rewardsByType.
     */
    final Reward reward;

    /**
     * Rewards of their own for kinds of clever death.
     *
     * <p>Those that are not named keep {@link #reward}.</p>
     */
    final java.util.EnumMap<Clever.Type, Reward> rewardsByType;

    /**
     * The reward for a kind of clever death: its own, or the general one.
     *
     * @param type the kind of death.
     * @return the reward of {@code type}.
     */
    Reward rewardFor(final Clever.Type type) {
        // Only kinds named under clever.reward.by-type, with a section of their own, have an
        // entry. Every other kind falls back to the general reward, even when that reward is
        // empty.
        final Reward own = rewardsByType.get(type);
        return own != null ? own : reward;
    }
    final boolean telemetry;

    /** Whether updates are checked for. */
    final boolean updatesCheck;

    /** Whether updates are downloaded. */
    final boolean updatesDownload;

    /**
     * Each field gets a value here, even from a section with no keys at all, because every helper
     * returns its fallback on absence. A mistyped value costs a warning, never an exception. The
     * order only decides the order of the warnings in the console.
     */
    private Settings(final ConfigurationSection cfg, final Logger log) {
        this.language = language(cfg.get("language"), log);
        this.banner = bool(cfg, "banner", true, log);

        // EXCEPT stands both when the key is absent and when WorldRule.mode returns null for an
        // unrecognised word.
        WorldRule.Mode mode = WorldRule.Mode.EXCEPT;
        final Object rawMode = cfg.get("worlds.mode");
        if (rawMode != null) {
            final WorldRule.Mode parsed = WorldRule.mode(String.valueOf(rawMode));
            if (parsed == null) {
                log.warning("worlds.mode: \"" + rawMode + "\" is neither except nor only;"
                        + " using except.");
            } else {
                mode = parsed;
            }
        }
        // strings() accepts either a single world name or a list, and drops blank entries. An
        // absent list gives an empty list.
        this.worlds = new WorldRule(mode, strings(cfg.get("worlds.list")));

        this.tab = bool(cfg, "tab.enabled", true, log);
        this.sort = word(cfg, "tab.sort", Sort.class, Sort.KILLS, log);
        this.number = word(cfg, "tab.number", Number.class, Number.NONE, log);
        this.header = bool(cfg, "tab.header", true, log);
        this.heads = word(cfg, "tab.heads", Heads.class, Heads.AUTO, log);

        final String rawLine = cfg.getString("tab.line", "{name}");
        // A blank or whitespace-only line would show nothing, so it is replaced by "{name}" just
        // as an absent key is.
        this.line = rawLine == null || rawLine.trim().isEmpty() ? "{name}" : rawLine;

        final String rawPrefix = cfg.getString("tab.prefix", "auto");
        // An absent key gives "auto", passed through as written. Only a null result turns into the
        // empty string.
        this.prefix = rawPrefix == null ? "" : rawPrefix;

        final java.util.List<Column> cols = new java.util.ArrayList<>();
        final Object rawColumns = cfg.get("tab.columns");
        // With no tab.columns key the default is name, score, deaths. A key that is present but
        // empty yields an empty list, which the name check below then fills.
        final java.util.List<String> names = rawColumns == null
                ? java.util.Arrays.asList("name", "score", "deaths") : strings(rawColumns);
        for (final String name : names) {
            try {
                // Matching ignores case and surrounding spaces, so " Score " becomes SCORE. An
                // unknown word makes valueOf throw IllegalArgumentException, which is caught below
                // and skipped.
                final Column col = Column.valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
                // Only the first occurrence keeps its place. For example, "score, name, score"
                // becomes [SCORE, NAME].
                if (cols.contains(col)) {
                    log.warning("tab.columns: " + name + " is listed twice; the second one is skipped.");
                } else {
                    cols.add(col);
                }
            } catch (final IllegalArgumentException ignored) {
                log.warning("tab.columns: \"" + name + "\" is not a column"
                        + " (clan, rank, name, score, deaths, ping); skipped.");
            }
        }
        if (!cols.contains(Column.NAME)) {
            log.warning("tab.columns has no name: it is put first.");
            // Inserted at index 0, so a file listing "score, deaths" ends up with [NAME, SCORE,
            // DEATHS].
            cols.add(0, Column.NAME);
        }
        this.columns = java.util.Collections.unmodifiableList(cols);

        final String rawClan = cfg.getString("tab.clan", "%ultimateteams_team_name%");
        // getString returns the default placeholder when the key is absent. The empty string marks
        // "read from nowhere", as the field says.
        this.clan = rawClan == null ? "" : rawClan;
        final String rawRank = cfg.getString("tab.rank", "luckperms");
        this.rank = rawRank == null ? "" : rawRank;

        final Object rawNone = cfg.get("tab.no-clan");
        // The defaults apply only when the key is absent. An explicit empty value gives an empty
        // list, meaning no clan name stands for "none".
        this.none = java.util.Collections.unmodifiableList(rawNone == null
                ? java.util.Arrays.asList("Sin clan", "Not in a team") : strings(rawNone));

        // Kills default to PVP and deaths to ALL. The same Count words are read for both, with
        // hyphens accepted as underscores by word().
        this.kills = word(cfg, "kills.count", Count.class, Count.PVP, log);
        this.deaths = word(cfg, "deaths.count", Count.class, Count.ALL, log);

        this.clever = bool(cfg, "clever.enabled", true, log);
        this.reset = word(cfg, "clever.reset", Reset.class, Reset.BOTH, log);
        this.broadcast = bool(cfg, "clever.broadcast", true, log);
        // Rounded to whole minutes and clamped into 0 to 525,600. For example, 90.4 becomes 90,
        // and -5 becomes 0 with a warning.
        this.cooldownMinutes = integer(cfg, "clever.cooldown-minutes", 180, 0, 525_600, log);
        this.types = new java.util.EnumMap<>(Clever.Type.class);
        for (final Clever.Type type : Clever.Type.values()) {
            // Every kind is filled in, so types has an entry for each constant. An absent key
            // turns a kind on, except PUSHED_FALL, which is off unless the file says otherwise.
            types.put(type, bool(cfg, "clever.types." + type.key, type != Clever.Type.PUSHED_FALL, log));
        }

        this.messages = new java.util.EnumMap<>(Clever.Type.class);
        final ConfigurationSection custom =
                cfg.getConfigurationSection("clever.messages");
        if (custom != null) {
            // Only direct children are read (getKeys(false)). A key that Clever.Type.of does not
            // recognise is warned about and dropped.
            for (final String key : custom.getKeys(false)) {
                final Clever.Type type = Clever.Type.of(key);
                if (type == null) {
                    log.warning("clever.messages: \"" + key + "\" is not a kind of clever death;"
                            + " skipped.");
                    continue;
                }
                final String text = custom.getString(key, "");
                // A blank message is not stored, so that kind keeps its default chat text instead
                // of printing an empty line.
                if (text != null && !text.trim().isEmpty()) {
                    messages.put(type, text);
                }
            }
        }

        this.sound = sound(cfg, log);
        this.bolts = integer(cfg, "clever.lightning.bolts", 0, 0, 20, log);
        this.rewardEnabled = bool(cfg, "clever.reward.enabled", true, log);
        // getConfigurationSection may return null when clever.reward is absent. reward() then
        // gives an empty Reward rather than failing.
        this.reward = reward(cfg.getConfigurationSection("clever.reward"),
                "clever.reward.", log);
        this.rewardsByType = new java.util.EnumMap<>(Clever.Type.class);
        final ConfigurationSection byType =
                cfg.getConfigurationSection("clever.reward.by-type");
        if (byType != null) {
            for (final String key : byType.getKeys(false)) {
                final Clever.Type type = Clever.Type.of(key);
                if (type == null) {
                    log.warning("clever.reward.by-type: \"" + key + "\" is not a kind of"
                            + " clever death; skipped.");
                    continue;
                }
                // A key whose value is a scalar or a list, not a section, has no section to read,
                // so it is skipped and that kind keeps the general reward.
                final ConfigurationSection own = byType.getConfigurationSection(key);
                if (own == null) {
                    log.warning("clever.reward.by-type." + key + " has no items or commands under it;"
                            + " skipped.");
                    continue;
                }
                // The warning prefix carries the full path, so a bad item under by-type.x is
                // reported as clever.reward.by-type.x.items.
                rewardsByType.put(type, reward(own, "clever.reward.by-type." + key + ".", log));
            }
        }

        this.telemetry = bool(cfg, "telemetry.enabled", true, log);
        this.updatesCheck = bool(cfg, "updates.check", true, log);
        this.updatesDownload = bool(cfg, "updates.download", true, log);
    }

    /** Reads the settings from the config, warning about whatever is mistyped. */
    static Settings load(final ConfigurationSection config, final Logger log) {
        // The only way to build Settings. Calling it again on a reloaded config gives a fresh
        // object and leaves an earlier one unchanged.
        return new Settings(config, log);
    }

    /** Whether a kind of clever death is taken. */
    boolean on(final Clever.Type type) {
        final Boolean on = types.get(type);
        // types holds every constant after construction. The null check only keeps a null argument
        // from failing the unboxing.
        return on != null && on;
    }

    /**
     * Reads a sound as it is written in the file.
     *
     * <p>Old-style names such as {@code entity_wither_death} are turned into
     * keys such as {@code entity.wither.death}. What does not match a key is
     * not shed silently: it is warned about, and the sound is off.</p>
     */
    private static Sound sound(final ConfigurationSection cfg, final Logger log) {
        boolean enabled = bool(cfg, "clever.sound.enabled", true, log);
        // The key is trimmed and lower-cased before any checks, so "Entity_Wither_Death" is
        // handled the same as "entity_wither_death".
        final String raw = cfg.getString("clever.sound.sound", "minecraft:entity.lightning_bolt.thunder");
        String key = raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT);
        // A name with underscores but no dot and no colon is taken as old-style. For example,
        // entity_wither_death becomes entity.wither.death, while
        // minecraft:entity.lightning_bolt.thunder keeps its underscores because it has a colon and
        // dots.
        if (key.matches("[A-Z0-9_]+") || key.contains("_") && !key.contains(".") && !key.contains(":")) {
            key = key.replace('_', '.');
        }
        // SOUND_KEY allows an optional "namespace:" followed by lower-case letters, digits,
        // underscores, dots, slashes and hyphens. Anything else, such as a key with spaces, is
        // warned about and emptied.
        if (!key.isEmpty() && !SOUND_KEY.matcher(key).matches()) {
            log.warning("clever.sound.sound: \"" + raw + "\" is not a sound key"
                    + " (entity.wither.death, myserver:death); the sound is off.");
            key = "";
        }
        if (key.isEmpty()) {
            // An empty key switches the sound off even if clever.sound.enabled is true. This
            // covers a blank setting as well as a rejected one, so users of Sound never have to
            // play an empty key.
            enabled = false;
        }
        // number() clamps rather than rejects: a volume of 150 becomes 100.0 with a warning, and a
        // pitch of 0.2 becomes 0.5.
        final float volume = (float) number(cfg, "clever.sound.volume", 1.0, 0.0, 100.0, log);
        final float pitch = (float) number(cfg, "clever.sound.pitch", 1.0, 0.5, 2.0, log);

        Reach reach = Reach.SERVER;
        int blocks = 0;
        final Object rawReach = cfg.get("clever.sound.reach");
        if (rawReach != null) {
            // The reach words are compared after trimming and lower-casing, and English and
            // Spanish words are accepted for each reach.
            final String word = String.valueOf(rawReach).trim().toLowerCase(java.util.Locale.ROOT);
            if (word.equals("server") || word.equals("all") || word.equals("servidor") || word.equals("todos")) {
                reach = Reach.SERVER;
            } else if (word.equals("world") || word.equals("mundo")) {
                reach = Reach.WORLD;
            } else if (word.equals("involved") || word.equals("players")
                    || word.equals("involucrados") || word.equals("jugadores")) {
                reach = Reach.INVOLVED;
            } else {
                try {
                    // Any other word is tried as a number of blocks and rounded. For example,
                    // "12.7" gives 13 blocks, while "far" throws and is caught below.
                    blocks = (int) Math.round(Double.parseDouble(word));
                    if (blocks < 1 || blocks > 10000) {
                        log.warning("clever.sound.reach: " + word
                                + " is outside 1 to 10000 blocks; using 64.");
                        // A number that cannot be a distance, such as 0 or 20000, becomes 64. The
                        // reach is still BLOCKS, because the owner clearly meant a distance.
                        blocks = 64;
                    }
                    reach = Reach.BLOCKS;
                } catch (final NumberFormatException ignored) {
                    // Reach stays SERVER and blocks stays 0, the same as an absent key.
                    log.warning("clever.sound.reach: \"" + rawReach + "\" is not server, world,"
                            + " involved or a number of blocks; using server.");
                }
            }
        }
        // Rounded and clamped into 0 to 3600 by integer(). An absent key gives 0.
        final int seconds = integer(cfg, "clever.sound.seconds", 0, 0, 3600, log);
        return new Sound(enabled, key, volume, pitch, reach, blocks, seconds);
    }

    /** A number clamped to a range. Warns about it. */
    private static double number(
            final ConfigurationSection cfg, final String key, final double fallback, final double lo,
            final double hi, final Logger log) {
        // An absent key returns the fallback quietly, with no warning.
        final Object raw = cfg.get(key);
        if (raw == null) {
            return fallback;
        }
        final double wanted;
        try {
            // YAML numbers arrive as Number and are used directly. Anything else is parsed from
            // its trimmed text, so a quoted "1.5" also works.
            wanted = raw instanceof java.lang.Number ? ((java.lang.Number) raw).doubleValue()
                    : Double.parseDouble(String.valueOf(raw).trim());
        } catch (final NumberFormatException bad) {
            log.warning(key + ": \"" + raw + "\" is not a number; using " + fallback + ".");
            return fallback;
        }
        if (Double.isNaN(wanted)) {
            // Double.parseDouble accepts "NaN", which has no place in a range, so it gives the
            // fallback. An "Infinity" is not NaN and is clamped to the range's end below.
            return fallback;
        }
        if (wanted < lo || wanted > hi) {
            // For example, with lo 0.5 and hi 2.0, a value of 3 is kept as 2.0 and the warning
            // shows the value as written.
            final double kept = Math.max(lo, Math.min(hi, wanted));
            log.warning(key + ": " + raw + " is outside " + lo + " to " + hi + "; using " + kept + ".");
            return kept;
        }
        return wanted;
    }

    /**
     * A reward, read out of wherever it stands in the file.
     *
     * @param section where it is; {@code null} when it is no reward at all.
     * @param path the path put in front of the warnings.
     * @return what is to be given; empty when there is nothing to give.
     */
    private static Reward reward(
            final ConfigurationSection section, final String path, final Logger log) {
        if (section == null) {
            // Fresh, empty lists: a missing section gives nothing to give, rather than null.
            return new Reward(new java.util.ArrayList<>(), new java.util.ArrayList<>());
        }
        // The fixed items and commands are read first. The random prizes are added to them in the
        // Reward returned at the end.
        final Reward fixed = fixed(section.get("items"), section.get("commands"), path, log);
        final java.util.List<Prize> random = new java.util.ArrayList<>();
        final Object rawRandom = section.get("random");
        if (rawRandom instanceof java.util.List) {
            int index = 0;
            for (final Object element : (java.util.List<?>) rawRandom) {
                // The counter is 1-based, so the warnings read random[1], random[2], and so on in
                // file order.
                final String here = path + "random[" + ++index + "]";
                final Object chance;
                final Object items;
                final Object commands;
                if (element instanceof java.util.Map) {
                    // Entries of a YAML list usually come back as maps. Sections are read too,
                    // with the same three keys.
                    final java.util.Map<?, ?> m = (java.util.Map<?, ?>) element;
                    chance = m.get("chance");
                    items = m.get("items");
                    commands = m.get("commands");
                } else if (element instanceof ConfigurationSection) {
                    final ConfigurationSection s = (ConfigurationSection) element;
                    chance = s.get("chance");
                    items = s.get("items");
                    commands = s.get("commands");
                } else {
                    log.warning(here + ": expected { chance, items, commands }; skipped.");
                    continue;
                }
                final double share;
                try {
                    // A trailing percent sign is allowed, so "12.5%" and 12.5 both give 12.5. A
                    // missing chance becomes the text "null", which fails to parse and is skipped.
                    share = Double.parseDouble(String.valueOf(chance).trim().replace("%", ""));
                } catch (final NumberFormatException bad) {
                    log.warning(here + ": chance \"" + chance + "\" is not a number; skipped.");
                    continue;
                }
                // Zero and negative chances are dropped, so every prize that is kept has a
                // positive weight in the chances array.
                if (share <= 0) {
                    log.warning(here + ": chance " + chance + " is not above 0; skipped.");
                    continue;
                }
                // Each prize's own items and commands go through fixed(), so the same item and
                // slash rules apply, and warnings name the prize, for example
                // clever.reward.random[2].items.
                final Reward gives = fixed(items, commands, here + ".", log);
                if (gives.empty()) {
                    log.warning(here + " gives no items and no commands; skipped.");
                    continue;
                }
                random.add(new Prize(share, gives));
            }
            // The sum is taken only over the prizes that were kept. Skipped entries do not count
            // toward the check against 100.
            double taken = 0;
            for (final Prize prize : random) {
                taken += prize.chance;
            }
            if (taken > 100) {
                // Whole sums print without a decimal part. For example, prizes of 60 and 70 report
                // "130%", while 60.5 and 50 report "110.5%".
                final String chances = taken == Math.rint(taken)
                        ? String.valueOf((long) taken) : String.valueOf(taken);
                log.warning(path + "random: the chances add up to " + chances + "%, over 100:"
                        + " each one is taken as its share of " + chances
                        + ", and a prize always comes out.");
            }
        } else if (rawRandom != null) {
            // A scalar or a section under random is ignored with a warning. The fixed items and
            // commands still stand.
            log.warning(path + "random: expected a list of { chance, items, commands }; ignored.");
        }
        // The fixed part and the prize list are joined into one Reward, which also builds the
        // chances array for draw().
        return new Reward(fixed.items, fixed.commands, random);
    }

    /** The items and the commands of a reward, with leading slashes taken off the commands. */
    private static Reward fixed(final Object rawItems, final Object rawCommands, final String path, final Logger log) {
        final java.util.List<Item> items = new java.util.ArrayList<>();
        final java.util.List<String> commands = new java.util.ArrayList<>();
        if (rawItems instanceof java.util.List) {
            // Each entry that item() cannot read is left out, and the remaining items keep their
            // file order.
            for (final Object element : (java.util.List<?>) rawItems) {
                final Item item = item(element, path + "items", log);
                if (item != null) {
                    items.add(item);
                }
            }
        } else if (rawItems != null && !(rawItems instanceof ConfigurationSection)) {
            // A section under items is passed over silently. Only scalars and other types get the
            // warning.
            log.warning(path + "items: expected a list of { material, amount }; ignored.");
        }
        // strings() allows one command or a list, and drops null and blank entries before the
        // slashes are stripped.
        for (final String command : strings(rawCommands)) {
            String trimmed = command.trim();
            // Every leading slash is removed, so "//give {player} diamond" becomes "give {player}
            // diamond". A lone "/" ends up empty and is not added.
            while (trimmed.startsWith("/")) {
                trimmed = trimmed.substring(1);
            }
            if (!trimmed.isEmpty()) {
                commands.add(trimmed);
            }
        }
        return new Reward(items, commands);
    }

    /** An item of a reward, written as a map, a section, or "material amount" on one line. Warns about it. */
    private static Item item(final Object element, final String where, final Logger log) {
        String kind;
        // An amount that is missing in any form defaults to 1.
        Object amount = 1;
        if (element instanceof java.util.Map) {
            final java.util.Map<?, ?> map = (java.util.Map<?, ?>) element;
            kind = String.valueOf(map.get("material"));
            if (map.get("amount") != null) {
                amount = map.get("amount");
            }
        } else if (element instanceof ConfigurationSection) {
            final ConfigurationSection section = (ConfigurationSection) element;
            kind = String.valueOf(section.get("material"));
            if (section.get("amount") != null) {
                amount = section.get("amount");
            }
        } else {
            // The one-line form splits on runs of whitespace. For example, "diamond 3" gives the
            // kind "diamond" and the amount "3", and any third word is ignored.
            final String[] parts = String.valueOf(element).trim().split("\\s+");
            kind = parts[0];
            if (parts.length > 1) {
                amount = parts[1];
            }
        }
        // matchMaterial gets the kind trimmed and upper-cased. A material that exists but is not
        // an item, as isItem reports, is skipped like an unknown one.
        final org.bukkit.Material material = org.bukkit.Material.matchMaterial(
                kind.trim().toUpperCase(java.util.Locale.ROOT));
        if (material == null || !material.isItem()) {
            log.warning(where + ": \"" + kind + "\" is not an item on this server; skipped.");
            return null;
        }
        final int many;
        try {
            // Amounts are rounded, so 2.6 gives 3. Text that does not parse gives an item of 1
            // rather than dropping it.
            many = (int) Math.round(Double.parseDouble(String.valueOf(amount).trim()));
        } catch (final NumberFormatException bad) {
            log.warning(where + ": amount \"" + amount + "\" is not a number; using 1.");
            return new Item(material, 1);
        }
        // The ceiling is 64 * 36 = 2304. For example, 5000 becomes 2304 and 0 becomes 1, each with
        // a warning.
        if (many < 1 || many > 64 * 36) {
            final int kept = Math.max(1, Math.min(64 * 36, many));
            log.warning(where + ": amount " + many + " is outside 1 to " + (64 * 36) + "; using " + kept + ".");
            return new Item(material, kept);
        }
        return new Item(material, many);
    }

    /** Reads one of the constants of an enum by name, or the fallback. Warns about it. */
    private static <E extends Enum<E>> E word(
            final ConfigurationSection cfg, final String key, final Class<E> type,
            final E fallback, final Logger log) {
        final Object raw = cfg.get(key);
        if (raw == null) {
            return fallback;
        }
        // Hyphens are accepted as underscores, and case is ignored, so "kills" and "Kills" both
        // match KILLS.
        final String wanted = String.valueOf(raw).trim().toUpperCase(java.util.Locale.ROOT)
                .replace('-', '_');
        for (final E candidate : type.getEnumConstants()) {
            if (candidate.name().equals(wanted)) {
                return candidate;
            }
        }
        // The list in the warning is built from the enum itself, so it always names exactly the
        // accepted words in lower case.
        final java.util.List<String> words = new java.util.ArrayList<>();
        for (final E constant : type.getEnumConstants()) {
            words.add(constant.name().toLowerCase(java.util.Locale.ROOT));
        }
        log.warning(key + ": \"" + raw + "\" is not one of " + String.join(", ", words)
                + "; using " + fallback.name().toLowerCase(java.util.Locale.ROOT) + ".");
        return fallback;
    }

    /** Maps what is written to one of the two languages; says what it is given instead. */
    private static String language(final Object raw, final Logger log) {
        if (raw == null) {
            // An absent key gives English without a warning.
            return "en";
        }
        final String wanted = String.valueOf(raw).trim().toLowerCase(java.util.Locale.ROOT);
        // Region forms such as "es_MX" or "es-ar" are accepted after lower-casing, as are the
        // languages' names with or without the accent.
        if (wanted.equals("es") || wanted.startsWith("es_") || wanted.startsWith("es-")
                || wanted.equals("spanish") || wanted.equals("español") || wanted.equals("espanol")) {
            return "es";
        }
        if (wanted.equals("en") || wanted.startsWith("en_") || wanted.startsWith("en-")
                || wanted.equals("english") || wanted.equals("inglés") || wanted.equals("ingles")) {
            return "en";
        }
        log.warning("language: \"" + raw + "\" is neither en nor es; using en.");
        return "en";
    }

    /** Reads a single value or a list as trimmed, non-empty strings. */
    static java.util.List<String> strings(final Object raw) {
        // Always a new, changeable list, empty when the value is absent, so callers can wrap it or
        // add to it.
        final java.util.List<String> out = new java.util.ArrayList<>();
        if (raw == null) {
            return out;
        }
        if (raw instanceof java.util.List) {
            for (final Object o : (java.util.List<?>) raw) {
                // Null and blank entries are dropped and the rest are trimmed. For example, [" a
                // ", "", null, "b"] gives ["a", "b"].
                if (o != null && !String.valueOf(o).trim().isEmpty()) {
                    out.add(String.valueOf(o).trim());
                }
            }
        } else if (!String.valueOf(raw).trim().isEmpty()) {
            // A single scalar becomes a one-element list, so "world" and ["world"] read the same.
            out.add(String.valueOf(raw).trim());
        }
        return out;
    }

    /** A true or false, however it was written in the file. Warns about it, and gives one. */
    private static boolean bool(
            final ConfigurationSection cfg, final String key, final boolean fallback, final Logger log) {
        final Object raw = cfg.get(key);
        if (raw == null) {
            return fallback;
        }
        if (raw instanceof Boolean) {
            // A value the YAML reader already turned into a Boolean is returned as it is.
            return (Boolean) raw;
        }
        final String wanted = String.valueOf(raw).trim().toLowerCase(java.util.Locale.ROOT);
        // The other words are compared after trimming and lower-casing, so "Yes", "ON" and "sí"
        // all give true.
        if (wanted.equals("true") || wanted.equals("yes") || wanted.equals("on")
                || wanted.equals("si") || wanted.equals("sí")) {
            return true;
        }
        if (wanted.equals("false") || wanted.equals("no") || wanted.equals("off")) {
            return false;
        }
        // Anything else, such as a number, is warned about and gives the fallback, not false.
        log.warning(key + ": \"" + raw + "\" is not true or false; using " + fallback + ".");
        return fallback;
    }

    /** A whole number clamped to a range, or the fallback when it is not a number. Warns about it. */
    private static int integer(
            final ConfigurationSection cfg, final String key, final int fallback, final int lo,
            final int hi, final Logger log) {
        final Object raw = cfg.get(key);
        if (raw == null) {
            return fallback;
        }
        final double wanted;
        if (raw instanceof java.lang.Number) {
            // A Number from the file is widened to double, so 2.5 and 2 both go through the same
            // rounding below.
            wanted = ((java.lang.Number) raw).doubleValue();
        } else {
            try {
                wanted = Double.parseDouble(String.valueOf(raw).trim());
            } catch (final NumberFormatException bad) {
                log.warning(key + ": \"" + raw + "\" is not a number; using " + fallback + ".");
                return fallback;
            }
        }
        if (Double.isNaN(wanted)) {
            // Unlike number(), a NaN here is reported with a warning before the fallback is
            // returned.
            log.warning(key + ": \"" + raw + "\" is not a number; using " + fallback + ".");
            return fallback;
        }
        // Math.round on a double returns a long, so a huge value such as 1e20 saturates there and
        // is then clamped to hi. For example, 2.5 rounds to 3 and -0.4 rounds to 0.
        final long n = Math.round(wanted);
        if (n < lo || n > hi) {
            final long kept = Math.max(lo, Math.min(hi, n));
            log.warning(key + ": " + raw + " is outside " + lo + " to " + hi + "; using " + kept + ".");
            // The cast is within int range because kept lies between lo and hi.
            return (int) kept;
        }
        return (int) n;
    }

    /** The keys of the kinds of clever death that are on. */
    java.util.List<String> typesOn() {
        final java.util.List<String> out = new java.util.ArrayList<>();
        // EnumMap iterates in enum declaration order, so the keys come out in that order. Every
        // entry was set in the constructor, so getValue() is never null.
        for (final java.util.Map.Entry<Clever.Type, Boolean> e : types.entrySet()) {
            if (e.getValue()) {
                out.add(e.getKey().key);
            }
        }
        return out;
    }
}
