package com.solnolix.util;

import com.solnolix.core.EclipseConfig;
import com.solnolix.core.EclipseConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's log. Messages take SLF4J's {@code {}} placeholders; a trailing Throwable is logged
 * with its stack trace. The verbose channels (mind,
 * relationship, memory) are written only in developer mode.
 */
public final class EclipseLog {

    private static final Logger LOG = LoggerFactory.getLogger(EclipseConstants.MODID);

    private EclipseLog() {}

    public static boolean devMode() {
        return EclipseConfig.isDeveloperMode();
    }

    public static void info(String fmt, Object... args) {
        LOG.info(fmt, args);
    }

    public static void warn(String fmt, Object... args) {
        LOG.warn(fmt, args);
    }

    public static void debug(String fmt, Object... args) {
        // Unlike the verbose channels, this uses the logger's debug level and may be filtered out.
        LOG.debug(fmt, args);
    }

    public static void error(String fmt, Object... args) {
        LOG.error(fmt, args);
    }

    /** Her thoughts and decisions. */
    public static void mind(String fmt, Object... args) {
        verbose("[mind] ", fmt, args);
    }

    public static void relationship(String fmt, Object... args) {
        verbose("[relationship] ", fmt, args);
    }

    public static void memory(String fmt, Object... args) {
        verbose("[memory] ", fmt, args);
    }

    private static void verbose(String channel, String fmt, Object... args) {
        // Logged at info level, so these show in developer mode without enabling debug logging.
        // The channel is put before fmt, so the placeholders still line up with args.
        if (devMode()) LOG.info(channel + fmt, args);
    }
}
