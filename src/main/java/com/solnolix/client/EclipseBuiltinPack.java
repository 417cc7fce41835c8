package com.solnolix.client;

import com.solnolix.core.VisualsConfig;
import com.solnolix.util.EclipseLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

/**
 * The mod's built-in resource pack: its display name, the id it was registered under, and switching it on
 * the first time an install meets it.
 */
public final class EclipseBuiltinPack {

    /** The folder name under {@code resourcepacks/}. */
    public static final String PACK_NAME = "sun_moon_water";

    /** Where the pack's files sit inside the JAR. */
    public static final String JAR_DIRECTORY = "resourcepacks/sun_moon_water";

    /** Language key for the pack's display name. */
    public static final String NAME_KEY = "pack.solnolix.sun_moon_water.name";

    private EclipseBuiltinPack() {}

    /**
     * Written from the registration callback and read from client code, so it is volatile; null
     * until the pack is registered.
     */
    private static volatile String packId = null;

    /** A translatable component for the pack's display name. */
    public static Component displayName() {
        return Component.translatable(NAME_KEY);
    }

    /** Whether the pack should be switched on by default; follows {@link VisualsConfig#modsOwnLook}. */
    public static boolean enabledByDefault() {
        return VisualsConfig.modsOwnLook();
    }

    /** Records the id the pack was registered under. */
    public static void registered(String id) {
        packId = id;
        EclipseLog.debug("[Eclipse] built-in resource pack registered as '" + id + "'");
    }

    /** The id the pack was registered under, or {@code null} if it was never registered. */
    public static String packId() {
        return packId;
    }

    /**
     * Whether the pack is currently selected, asked of the resource pack repository rather than of
     * {@code options.txt}.
     */
    public static boolean selected() {
        // Read once into a local so the null check and the lookup see the same value.
        String id = packId;
        if (id == null) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return false;
        // Any failure asking the repository counts as not selected rather than propagating.
        try {
            return mc.getResourcePackRepository().getSelectedIds().contains(id);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This install's record of which built-in packs have already been offered to the player: one pack id per line,
     * lines starting with {@code #} are comments.
     */
    private static final String TRACKER_FILE = ".solnolix_packs";

    /**
     * Adds the pack to {@code options.txt}'s resource pack list the first time this install meets it, if it is on by
     * default. When it is not on by default, the id is dropped from the tracker so it is offered again later.
     *
     * @return {@code true} if the pack was switched on by this call
     */
    public static boolean seedIfNeverOffered(String id) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.options == null) return false;

        // The tracker lives in the game directory, so it is per install, not per world.
        Path tracker = mc.gameDirectory.toPath().resolve(TRACKER_FILE);
        Set<String> offered = readTracker(tracker);

        // When the pack is off by default, forgetting the id means a later switch to on-by-default
        // seeds it again.
        if (!enabledByDefault()) {
            if (offered.remove(id)) writeTracker(tracker, offered);
            return false;
        }

        // Set.add returns false for a known id, so the pack is switched on at most once; later
        // removal by the player is left alone.
        if (!offered.add(id)) return false;               // Already offered — "switched off" is the player's business

        Options options = mc.options;
        // Checked first so a pack already listed is not added twice.
        if (!options.resourcePacks.contains(id)) {
            options.resourcePacks.add(id);
        }
        // The tracker is written before options.save, so a failed save still counts the pack as
        // offered.
        writeTracker(tracker, offered);
        try {
            options.save();
        } catch (Exception e) {
            EclipseLog.debug("[Eclipse] could not save options.txt after enabling the built-in pack: " + e);
        }
        EclipseLog.info("[Eclipse] built-in resource pack '" + id
            + "' switched on for the first time. Options -> Resource Packs to turn it off.");
        return true;
    }

    private static Set<String> readTracker(Path file) {
        // Insertion order is kept so rewritten ids stay in the order they were read.
        Set<String> ids = new LinkedHashSet<>();
        // A missing or unreadable file yields an empty set, which makes every pack count as never
        // offered.
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    // Surrounding whitespace is dropped, so padded lines match the bare id.
                    String trimmed = line.trim();
                    if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                        ids.add(trimmed);
                    }
                }
            }
        } catch (Exception e) {
            EclipseLog.debug("[Eclipse] could not read " + TRACKER_FILE + ": " + e);
        }
        return ids;
    }

    private static void writeTracker(Path file, Set<String> ids) {
        List<String> lines = new ArrayList<>();
        lines.add("# She Remembers -- built-in resource packs this install has already been offered.");
        lines.add("# Delete a line to be offered that pack again on the next launch. Deleting the");
        lines.add("# file does the same for all of them. Nothing here changes what is switched on");
        lines.add("# right now -- that is Options -> Resource Packs.");
        lines.addAll(ids);
        try {
            // Rewrites the whole file each time; the header lines start with # and so are skipped
            // on read.
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (Exception e) {
            EclipseLog.debug("[Eclipse] could not write " + TRACKER_FILE + ": " + e);
        }
    }

}
