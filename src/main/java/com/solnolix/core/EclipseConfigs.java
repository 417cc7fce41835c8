/*
 * Loads the mod's config files from the platform's config directory, with the common set and the
 * client set each guarded by its own flag so repeated calls do nothing. bootstrap reads the common
 * file and logs its dumped contents; bootstrapClient reads the client file and the visuals file.
 * Each load resolves its file name against dir(), which asks EclipsePlatform for the directory
 * afresh on every call.
 */
package com.solnolix.core;

import com.solnolix.ai.AiConfig;
import com.solnolix.platform.EclipsePlatform;
import com.solnolix.util.EclipseLog;

import java.nio.file.Path;

/** Loads the mod's config files, each set only once. */
public final class EclipseConfigs {

    public static final String COMMON_FILE = "solnolix-common.toml";
    public static final String CLIENT_FILE = "solnolix-client.toml";
    public static final String VISUALS_FILE = "solnolix-visuals.toml";

    private static boolean commonDone;
    private static boolean clientDone;

    private EclipseConfigs() {}

    /** Call once during common init. Idempotent. */
    public static void bootstrap() {
        // The flag is set before the load runs, so a later call returns at once even if the first
        // load threw.
        if (commonDone) return;
        commonDone = true;

        EclipseConfig.SPEC.load(dir().resolve(COMMON_FILE));
        EclipseLog.info(EclipseConfig.SPEC.dump("common"));
    }

    /** Call once during client init. Idempotent. */
    public static void bootstrapClient() {
        if (clientDone) return;
        clientDone = true;

        AiConfig.SPEC.load(dir().resolve(CLIENT_FILE));
        VisualsConfig.SPEC.load(dir().resolve(VISUALS_FILE));
    }

    private static Path dir() {
        return EclipsePlatform.get().configDir();
    }
}
