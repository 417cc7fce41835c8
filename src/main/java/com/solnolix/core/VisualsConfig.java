/*
 * Defines the client-side visuals config and answers whether each of its switches is on. A static
 * block builds every key through one ConfigStore.Builder and seals the result into SPEC, which
 * EclipseConfigs loads from disk. The static getters check SPEC.isLoaded() and fall back to true
 * until the file is read. Each individual switch is also ANDed with modsOwnLook, so turning the
 * master off turns all three off.
 */
package com.solnolix.core;

import com.solnolix.platform.ConfigStore;

/**
 * Client-side switches for what the mod draws on the screen: its sky, its
 * colour grade and its night fog, all behind one master switch.
 */
public final class VisualsConfig {

    /**
     * Handed to EclipseConfigs for loading; its isLoaded() is what every getter below uses to
     * choose between the built-in fallback and the file's values.
     */
    public static final ConfigStore SPEC;
    /**
     * Holds the value handles created while SPEC was being built; it is read only after isLoaded()
     * reports true.
     */
    private static final Visuals VISUALS;

    static {
        // VISUALS must be built before build() so every key it defines is part of SPEC.
        ConfigStore.Builder b = new ConfigStore.Builder();
        VISUALS = new Visuals(b);
        SPEC = b.build();
    }

    private VisualsConfig() {}

    /**
     * Holds the four boolean handles; its constructor defines them on a builder that has not yet
     * been built, which is why it runs inside the static block before build().
     */
    public static final class Visuals {

        /** Whether the mod's own look is drawn at all. */
        public final ConfigStore.BooleanValue modsOwnLook;

        /**
         * This switch and the two after it are read only through the static getters, which gate
         * each one behind modsOwnLook.
         */
        public final ConfigStore.BooleanValue customSky;
        public final ConfigStore.BooleanValue colorGrade;
        public final ConfigStore.BooleanValue nightFog;

        Visuals(ConfigStore.Builder b) {
            // The header text goes to the builder before push("visuals"), while each per-key
            // comment below is chained straight into the define that follows it.
            b.comment(
                    "HOW THE MOD PAINTS YOUR SCREEN — and how to tell it not to.",
                    "",
                    "She Remembers draws three things of its own: a sky, a film-like grade over the",
                    "finished frame, and a fog that closes in at night. That is the look of the mod",
                    "and it is ON by default, on purpose — but it is NOT a shaderpack, it is not the",
                    "ECLIPSE pack, and it has never installed or enabled one on its own. If you like",
                    "your Minecraft looking like vanilla Minecraft, set modsOwnLook to false below and",
                    "the mod will not touch a pixel of your screen. The story, the doll, the forest and",
                    "everything that happens at night are exactly the same either way — nothing in this",
                    "file changes what the mod DOES, only what it LOOKS like.",
                    "",
                    "Every key here takes effect while the game is running: save this file and the",
                    "next frame obeys it. No restart, no rejoin.",
                    "",
                    "THE SUN, THE MOON AND THE WATER ARE NOT IN THIS FILE, AND THIS IS WHERE THEY ARE.",
                    "The mod also ships its own sun texture, its own moon (all eight phases) and its own",
                    "water. Those are TEXTURES, not drawing — the game applies them when it builds its",
                    "resource stack, long before it reads this file — so no key here can switch them off",
                    "while you play, and one that pretended to would be lying. They live in a resource",
                    "pack instead, switched on by default, and you turn it off in one click:",
                    "",
                    "    Options -> Resource Packs -> \"She Remembers: Sun, Moon & Water\" -> off",
                    "",
                    "That is the whole of it. Turning it off gives you Mojang's sun, Mojang's moon (which",
                    "goes back to changing phase — the mod replaced all eight with one image) and Mojang's",
                    "water, and changes nothing else about the mod. Setting modsOwnLook = false below does",
                    "NOT take that pack off if you already have it: it only decides whether you are given",
                    "it in the first place, and after that the Resource Packs screen is the only thing",
                    "that moves it. Type /doll setup and the card will tell you which state you are in.");
            // This push and the pop at the end bracket every define in this constructor; new keys
            // belong between them, and the two calls must stay paired.
            b.push("visuals");

            // The second argument, true, is the default, and it matches what the getters report
            // before load, so a file holding the defaults answers the same as no file.
            modsOwnLook = b.comment(
                    "THE ONE SWITCH. Set this to false and the mod draws nothing at all:",
                    "vanilla's own sky, vanilla's own colours, vanilla's own fog, exactly as if",
                    "the mod's renderers were not installed. Everything else about the mod keeps",
                    "working. Leave it true for the look the mod was designed around.",
                    "",
                    "IT DOES NOT REACH THE SUN, THE MOON OR THE WATER, and that is worth one more",
                    "line because it surprised the mod's own author. Those three are textures in a",
                    "resource pack (\"She Remembers: Sun, Moon & Water\", in Options -> Resource",
                    "Packs), and Minecraft decides which packs are on when it starts, not sixty",
                    "times a second. So: setting this to false BEFORE the game has read this file",
                    "means you are never handed that pack at all; setting it to false later leaves",
                    "the pack exactly where it is, because by then it is yours to move and not",
                    "ours. If your sun is still a round disc after switching this off, that pack",
                    "is the reason and one click is the fix.")
                    .define("modsOwnLook", true);

            customSky = b.comment(
                    "The sky, the sun, the moon and the stars, drawn by the mod instead of by",
                    "Minecraft: a sun that is a sun rather than a third of the screen, a real",
                    "horizon band, and stars that come out through the dusk instead of after it.",
                    "False hands the sky straight back to Minecraft, whole — sun, moon, stars,",
                    "sunrise colours and all — with nothing of ours drawn in front of it.",
                    "(Minecraft's sky then draws Minecraft's SUN AND MOON TEXTURES — unless the",
                    "\"She Remembers: Sun, Moon & Water\" resource pack is on, which it is by",
                    "default, in which case it draws ours. Options -> Resource Packs.)")
                    .define("customSky", true);
            // Defaults to true like the other three keys, keeping the loaded default state equal
            // to the pre-load fallback.
            colorGrade = b.comment(
                    "The grade over the finished picture: soft bloom on bright things, god rays",
                    "through the trees, contact shadows in the corners, a vignette, a little",
                    "moving grain, and the colour that crushes and pulls apart when she is near.",
                    "THIS IS THE ONE MOST OFTEN MISTAKEN FOR A SHADERPACK — it is the reason the",
                    "world looks photographed rather than rendered. False leaves the frame exactly",
                    "as Minecraft finished it, and costs nothing but the look: her presence is",
                    "still felt in the sound and in the fog.")
                    .define("colorGrade", true);
            // Defaults to true; when false, nightFog() returns false even while modsOwnLook stays
            // true.
            nightFog = b.comment(
                    "The air. A cold haze at the far edge of your view by day; at night the same",
                    "fog closes in and goes nearly black, and in the Forgotten Forest it is closer",
                    "and colder than that. False gives you Minecraft's own fog everywhere. The",
                    "forest keeps its dead grey-blue either way — that colour comes from the",
                    "dimension itself, not from here — it simply stops closing in on you.")
                    .define("nightFog", true);
            // Closes the section opened by push("visuals").
            b.pop();
        }
    }

    // Until the file has been loaded every switch reads as on.

    /** The one gate. Every switch below is off once this is off. */
    public static boolean modsOwnLook() {
        // Before the file loads this returns true without reading VISUALS, so early callers get the
        // default look rather than an unloaded value.
        return !SPEC.isLoaded() || VISUALS.modsOwnLook.get();
    }

    /**
     * Two gates: modsOwnLook() first, then the key itself once the file is loaded. For example,
     * with modsOwnLook = false and customSky = true this returns false, and before load both parts
     * read true.
     */
    public static boolean customSky() {
        return modsOwnLook() && (!SPEC.isLoaded() || VISUALS.customSky.get());
    }

    /**
     * Same two-gate rule as customSky(): false whenever the master switch is off, whatever
     * colorGrade holds.
     */
    public static boolean colorGrade() {
        return modsOwnLook() && (!SPEC.isLoaded() || VISUALS.colorGrade.get());
    }

    /**
     * Same two-gate rule: before load it is true, and after load it needs both modsOwnLook and
     * nightFog to be true.
     */
    public static boolean nightFog() {
        return modsOwnLook() && (!SPEC.isLoaded() || VISUALS.nightFog.get());
    }

    /** Whether any of the mod's own visuals is on. */
    public static boolean anyVisualsOn() {
        // Each getter rechecks the master switch, so with modsOwnLook off all three are false and
        // so is this; otherwise the evaluation stops at the first switch that is on.
        return customSky() || colorGrade() || nightFog();
    }
}
