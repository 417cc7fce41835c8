/*
 * Loads the common config spec from a fresh file, which writes the defaults into it. It then
 * plants a bad interval and reloads, and checks that 6000 comes back both in memory and on disk.
 */
package com.solnolix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class ConfigFileTest {

    @Test
    public void aBadValueIsResetAndSaved() throws Exception {
        Path file = Files.createTempDirectory("cfg").resolve("solnolix-common.toml");
        EclipseConfig.SPEC.load(file);
        String text = Files.readString(file);
        assertTrue(text.contains("observationIntervalTicks = 6000"));

        // Only this value is changed; the second load must reject 5 and write the default back.
        Files.writeString(file, text.replace("observationIntervalTicks = 6000", "observationIntervalTicks = 5"));
        EclipseConfig.SPEC.load(file);
        assertEquals(6000, EclipseConfig.observationIntervalTicks());
        assertTrue(Files.readString(file).contains("observationIntervalTicks = 6000"));
    }
}
