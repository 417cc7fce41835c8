/*
 * Declares every config entry once, in named sections with ranges and defaults, and exposes each
 * entry through a static getter that gameplay code calls. The static block builds Common against a
 * fresh builder before building SPEC, so every entry is registered before the store exists. Every
 * getter consults SPEC.isLoaded(), and until the file is loaded it returns a hard-coded value
 * equal to that entry's declared default. Several getters also depend on skinwalkerForm(), so
 * turning that one entry off also turns off the first-day hint, underground pursuit and anger
 * scenes, and turns a FULL scene mode into LEGACY.
 */
package com.solnolix.core;

import com.solnolix.platform.ConfigStore;

/**
 * Typed config facade over {@link ConfigStore}. Gameplay code reads values through here; nothing
 * else knows the file format.
 */
public final class EclipseConfig {

    /**
     * Stored in the signs section through defineEnum with FULL as default, and read only through
     * deadAnimalScenes(), which may replace the stored value.
     */
    public enum SceneMode { OFF, LEGACY, FULL }

    /**
     * Built from the same builder that Common registered into; every getter checks it with
     * isLoaded() before reading a handle.
     */
    public static final ConfigStore SPEC;
    /**
     * Private, so values are reached only through the static getters below, which add the unloaded
     * fallbacks and the skinwalkerForm gating.
     */
    private static final Common COMMON;

    static {
        // Common must be constructed against this builder before build() is called, so that all of
        // its entries are part of the store SPEC becomes.
        ConfigStore.Builder builder = new ConfigStore.Builder();
        COMMON = new Common(builder);
        SPEC = builder.build();
    }

    /**
     * Holds one handle per entry; the handles are created once, in the constructor, and read later
     * with get().
     */
    public static final class Common {
        /** Verbose relationship/memory/mind logging. Never enable for players. */
        public final ConfigStore.BooleanValue developerMode;
        /** Enables /eclipse debug + QA commands. Requires operator permission anyway. */
        public final ConfigStore.BooleanValue enableDebugCommands;

        /** Minimum ticks between two recorded observations of the same player (20 = 1s). */
        public final ConfigStore.IntValue observationIntervalTicks;
        /** How much a single meaningful observation nudges a pillar. */
        public final ConfigStore.DoubleValue pillarGainPerObservation;
        /** Whether the Entity may sometimes write nothing at all. */
        public final ConfigStore.BooleanValue notebookSilenceEnabled;
        /** Temporary observations older than this many in-game days are forgotten. */
        public final ConfigStore.IntValue memoryTemporaryMaxAgeDays;
        /** Master switch for subtle world anomalies (disabled in the foundation build). */
        public final ConfigStore.BooleanValue worldAnomaliesEnabled;
        /** Cutting one log topples the whole tree. */
        public final ConfigStore.BooleanValue fallingTrees;
        /** The doll may tidy the containers around her while you are away. */
        public final ConfigStore.BooleanValue dollTidiesChests;
        /** The 0.9.4 monster body and its behaviour. Off restores 0.9.3 exactly. */
        public final ConfigStore.BooleanValue skinwalkerForm;
        /** The seam: once per player, on the first day only. */
        public final ConfigStore.BooleanValue firstDayHint;
        /** She pursues you into tunnels instead of walking straight at your live position. */
        public final ConfigStore.BooleanValue undergroundPursuit;
        /**
         * Registered in the monster section, not in signs, although deadAnimalScenes() also reads
         * it directly.
         */
        public final ConfigStore.BooleanValue angerScenes;
        public final ConfigStore.EnumValue<SceneMode> deadAnimalScenes;
        public final ConfigStore.BooleanValue corpsesRemain;
        public final ConfigStore.IntValue maxScenesPerDay;
        public final ConfigStore.IntValue sceneEntryAgitation;

        /** Master switch for the Entity's occasional suggested-presence cues. */
        public final ConfigStore.BooleanValue presenceEnabled;
        /** Minimum ticks between suggested-presence cues (24000 = 20 minutes). */
        public final ConfigStore.IntValue presenceMinIntervalTicks;
        /** Maximum ticks between suggested-presence cues (36000 = 30 minutes). */
        public final ConfigStore.IntValue presenceMaxIntervalTicks;

        /**
         * Each push opens a named section and the matching pop closes it; without a pop every
         * later entry would nest inside the previous section. The comment() in a chain attaches to
         * the push or define that follows it.
         */
        Common(ConfigStore.Builder b) {
            b.comment("She Remembers — a slow psychological-horror experience.",
                    "Quality, consistency and immersion take priority over content quantity.").push("general");
            developerMode = b.comment("Verbose relationship/memory/mind logging. Leave false for players.")
                    .define("developerMode", false);
            enableDebugCommands = b.comment("Enables /eclipse debug + QA commands. Requires operator permission in-game.")
                    .define("enableDebugCommands", true);
            b.pop();

            b.comment("How the world quietly observes the player. Patterns matter more than",
                    "single events — nothing here should feel fast.").push("relationship");
            // Accepted range is 200 to 720000 ticks, that is 10 seconds to 10 hours at 20 ticks a
            // second; the default 6000 is 5 minutes.
            observationIntervalTicks = b
                    .comment("Minimum ticks between two recorded observations of the same player (20 = 1s).")
                    .defineInRange("observationIntervalTicks", 6000, 200, 720000);
            // A double in 0.0..100.0 with default 0.6.
            pillarGainPerObservation = b
                    .comment("How much a single meaningful observation nudges a relationship pillar.")
                    .defineInRange("pillarGainPerObservation", 0.6, 0.0, 100.0);
            b.pop();

            b.push("notebook");
            notebookSilenceEnabled = b
                    .comment("If true, the Entity sometimes writes nothing at all. Silence is content.")
                    .define("notebookSilenceEnabled", true);
            b.pop();

            b.comment("Not everything deserves to be remembered forever (Save Bible).").push("memory");
            // The lower bound of 1 means the file cannot set an age of zero days.
            memoryTemporaryMaxAgeDays = b
                    .comment("Temporary observations older than this many in-game days are forgotten.",
                            "Important and core memories are never pruned.")
                    .defineInRange("temporaryMaxAgeDays", 3, 1, 100000);
            b.pop();

            b.comment("World Reaction escalation. Deliberately disabled in the foundation build —",
                    "comfort must exist before discomfort.").push("world");
            worldAnomaliesEnabled = b
                    .comment("Master switch for subtle world anomalies. Foundation ships with this OFF.")
                    .define("worldAnomaliesEnabled", false);
            b.pop();

            b.comment("The forest is the other character in this story. It should behave like one.").push("forest");
            fallingTrees = b
                    .comment("Cut one log and the whole tree topples, leaving its wood on the ground.",
                            "Player-built wood is never touched: a mod that eats a log cabin is unforgivable,",
                            "so anything that looks built at all is quietly left alone.")
                    .define("fallingTrees", true);
            b.pop();

            b.comment("She is not a machine doing chores — she is a friend who noticed your mess.").push("doll");
            dollTidiesChests = b
                    .comment("While you are far away and she has nothing else to do, the doll quietly",
                            "tidies the chests and barrels around her: partial stacks merged, slots put",
                            "in order, like put with like. She counts every item before and after and",
                            "would sooner put a whole chest back than lose one of your diamonds.",
                            "Hoppers, droppers, dispensers, locked and open containers are never touched.")
                    .define("dollTidiesChests", true);
            b.pop();

            b.comment("What stands up at night. Turning skinwalkerForm off restores the 0.9.3",
                    "monster exactly, including its animations and its hitbox. The block-breaking",
                    "protections are a bug fix and apply either way.").push("monster");
            skinwalkerForm = b
                    .comment("The 0.9.4 shape: stretched legs and neck, a head that is too small, a",
                            "walk that is never square to where it is going, long total stillness",
                            "broken by a sprint that ends in nothing, and a monster that hunts where",
                            "you WERE. Set false to bring the old monster back exactly as it was.")
                    .define("skinwalkerForm", true);
            firstDayHint = b
                    .comment("THE SEAM: once per player, ever, on the first day, a short run of",
                            "hand-sewn stitches appears in the ground somewhere the player already",
                            "walked — before she has manifested at all. No entity, no particle, no",
                            "sound, no text, no advancement. It is a question, not a scare.")
                    .define("firstDayHint", true);
            undergroundPursuit = b
                    .comment("She follows you into tunnels, and underground she is worse at finding",
                            "you and slower at reaching you: she hunts your last known position, she",
                            "searches when it runs out, and she will not wade into deep water.",
                            "False makes her path straight at your live position the way she used to.")
                    .define("undergroundPursuit", true);
            angerScenes = b
                    .comment("Hurt her, and out on ground you crossed earlier — never in sight, never",
                            "in earshot — an animal is found dead and arranged. Master switch for the",
                            "0.9.4 scenes; the [signs] section below tunes them.")
                    .define("angerScenes", true);
            b.pop();

            b.comment("The signs she leaves. The seam on the first day, and the dead animals.").push("signs");
            deadAnimalScenes = b
                    .comment("OFF    — no scenes, ever. Existing corpses are still cleaned up.",
                            "LEGACY — the exact 0.9.3 behaviour: one animal, an ordinary death, no",
                            "         body, threshold 250, blood only when mobGriefing is on.",
                            "FULL   — the 0.9.4 scenes: a corpse that stays, its own drops laid out",
                            "         in a ring around it, blood beside it in a run, escalating in",
                            "         content but never in frequency. Still at most one a day.")
                    .defineEnum("deadAnimalScenes", SceneMode.FULL);
            corpsesRemain = b
                    .comment("False leaves the arranged drops and the blood but no body — for players",
                            "who want the story without a dead cow standing in their field.")
                    .define("corpsesRemain", true);
            // Range 0..3 with default 1.
            maxScenesPerDay = b
                    .comment("Hard ceiling on scenes per in-game day. One is the design. Above two",
                            "the scenes stop being events and start being weather.")
                    .defineInRange("maxScenesPerDay", 1, 0, 3);
            // Range 0..600 spans the anger scale named in the comment; the default 120 is one
            // fifth of that maximum.
            sceneEntryAgitation = b
                    .comment("Her anger (0..600) at which the first rung unlocks — one bloodstain in",
                            "the grass, alone, with nothing dead anywhere near it. Well below the",
                            "point where she turns, because a sign that arrives at the same time as",
                            "the monster is not foreshadowing anything.")
                    .defineInRange("sceneEntryAgitation", 120, 0, 600);
            b.pop();

            b.comment("The Entity's suggested presence: rare, quiet sounds/particles near you at",
                    "later relationship stages. It never modifies the world.").push("presence");
            // Defined without a comment of its own, so only the section comment describes it in
            // the file.
            presenceEnabled = b.define("presenceEnabled", true);
            // Range 200..720000 ticks, the same bounds as observationIntervalTicks.
            presenceMinIntervalTicks = b
                    .comment("Minimum ticks between presence cues (24000 = 20 minutes). The owner retuned this on 2026-08-30 after playing with the 3-minute default himself: at that cadence the whisper of her presence read as an annoyance, not a haunting. Rare is scarier.")
                    .defineInRange("minIntervalTicks", 24000, 200, 720000);
            // Range 400..1440000 ticks; the default 36000 is 1.5 times the minimum default of
            // 24000.
            presenceMaxIntervalTicks = b
                    .comment("Maximum ticks between presence cues (36000 = 30 minutes).")
                    .defineInRange("maxIntervalTicks", 36000, 400, 1440000);
            b.pop();
        }
    }

    /**
     * No instances: all state is static and is created in the static block.
     */
    private EclipseConfig() {}

    public static boolean isDeveloperMode() {
        // The null check runs before the handle is read. Unlike most boolean getters, this one
        // gives false, not true, while the config is unloaded, which matches its false default.
        return COMMON.developerMode != null && SPEC.isLoaded() && COMMON.developerMode.get();
    }

    public static boolean debugCommandsEnabled() {
        // Unloaded counts as enabled because the declared default is true; once loaded, the file
        // value decides.
        return !SPEC.isLoaded() || COMMON.enableDebugCommands.get();
    }

    public static int observationIntervalTicks() {
        // The numeric getters all follow this pattern: the file value when loaded, otherwise the
        // literal default written in the define call.
        return SPEC.isLoaded() ? COMMON.observationIntervalTicks.get() : 6000;
    }

    public static double pillarGainPerObservation() {
        return SPEC.isLoaded() ? COMMON.pillarGainPerObservation.get() : 0.6;
    }

    public static boolean notebookSilenceEnabled() {
        return !SPEC.isLoaded() || COMMON.notebookSilenceEnabled.get();
    }

    public static int memoryTemporaryMaxAgeDays() {
        return SPEC.isLoaded() ? COMMON.memoryTemporaryMaxAgeDays.get() : 3;
    }

    public static boolean worldAnomaliesEnabled() {
        // False both before loading and by default, so anomalies need an explicit true in a loaded
        // file.
        return SPEC.isLoaded() && COMMON.worldAnomaliesEnabled.get();
    }

    public static boolean fallingTrees() {
        return !SPEC.isLoaded() || COMMON.fallingTrees.get();
    }

    public static boolean dollTidiesChests() {
        return !SPEC.isLoaded() || COMMON.dollTidiesChests.get();
    }

    /** One switch for the body, its animations and its hitbox. */
    public static boolean skinwalkerForm() {
        return !SPEC.isLoaded() || COMMON.skinwalkerForm.get();
    }

    /** Off whenever {@link #skinwalkerForm} is off. */
    public static boolean firstDayHint() {
        // Example: skinwalkerForm false with firstDayHint true gives false; skinwalkerForm true
        // with the file unloaded gives true.
        return skinwalkerForm() && (!SPEC.isLoaded() || COMMON.firstDayHint.get());
    }

    public static boolean undergroundPursuit() {
        // Same gating as firstDayHint: false whenever skinwalkerForm() is false, whatever its own
        // entry holds.
        return skinwalkerForm() && (!SPEC.isLoaded() || COMMON.undergroundPursuit.get());
    }

    /** Off whenever {@link #skinwalkerForm} is off. */
    public static boolean angerScenes() {
        // Calls skinwalkerForm() first, so the short-circuit skips the angerScenes entry entirely
        // when the form is off.
        return skinwalkerForm() && (!SPEC.isLoaded() || COMMON.angerScenes.get());
    }

    /** The configured mode; FULL becomes OFF when anger scenes are off and LEGACY when
     *  {@link #skinwalkerForm} is off. */
    public static SceneMode deadAnimalScenes() {
        // While unloaded the mode is FULL, and the later checks then reduce to the
        // skinwalkerForm() fallback, which is also true.
        SceneMode mode = SPEC.isLoaded() ? COMMON.deadAnimalScenes.get() : SceneMode.FULL;
        // OFF and LEGACY pass through unchanged, even when skinwalkerForm or angerScenes is off.
        if (mode != SceneMode.FULL) return mode;
        // Reads the raw angerScenes entry rather than angerScenes(), and runs before the
        // skinwalkerForm check: FULL with anger scenes off and skinwalkerForm off returns OFF, not
        // LEGACY.
        if (SPEC.isLoaded() && !COMMON.angerScenes.get()) return SceneMode.OFF;
        // Example: FULL with anger scenes on and skinwalkerForm off gives LEGACY; with
        // skinwalkerForm on it stays FULL.
        return skinwalkerForm() ? SceneMode.FULL : SceneMode.LEGACY;
    }

    public static boolean corpsesRemain() {
        return !SPEC.isLoaded() || COMMON.corpsesRemain.get();
    }

    public static int maxScenesPerDay() {
        // The range 0..3 is enforced by the store, so this returns at most 3 when loaded and 1
        // otherwise.
        return SPEC.isLoaded() ? COMMON.maxScenesPerDay.get() : 1;
    }

    public static int sceneEntryAgitation() {
        // Returns a value in 0..600 when loaded and 120 otherwise.
        return SPEC.isLoaded() ? COMMON.sceneEntryAgitation.get() : 120;
    }

    public static boolean presenceEnabled() {
        return !SPEC.isLoaded() || COMMON.presenceEnabled.get();
    }

    public static int presenceMinIntervalTicks() {
        // Returns the configured minimum, or 24000 while unloaded.
        return SPEC.isLoaded() ? COMMON.presenceMinIntervalTicks.get() : 24000;
    }

    public static int presenceMaxIntervalTicks() {
        // Returns the configured maximum, or 36000 while unloaded.
        return SPEC.isLoaded() ? COMMON.presenceMaxIntervalTicks.get() : 36000;
    }
}
