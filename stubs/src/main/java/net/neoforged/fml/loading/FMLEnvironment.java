// Stand-in for NeoForge's loading environment.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {
    }

    // The launcher sets the system property host.dist to DEDICATED_SERVER for --dedicated.
    public static Dist getDist() {
        return Dist.valueOf(System.getProperty("host.dist", Dist.CLIENT.name()));
    }
}
