package com.solnolix;

import com.mojang.logging.LogUtils;
import com.solnolix.client.ClientSetup;
import com.solnolix.core.EclipseConfigs;
import com.solnolix.net.EclipseNetwork;
import com.solnolix.platform.EclipseHooks;
import com.solnolix.platform.EclipseHooksNeoForge;
import com.solnolix.platform.EclipsePlatform;
import com.solnolix.platform.EclipsePlatformNeoForge;
import com.solnolix.registry.EclipseRegistries;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Entry point.
 *
 * <p>Init ordering:
 * <ol>
 *   <li>{@link EclipseRegistries#bootstrap()} — registry roots.</li>
 *   <li>{@link EclipseConfigs} — config registration.</li>
 *   <li>{@link EclipseNetwork#register()} — payload types.</li>
 *   <li>{@link EclipseHooksNeoForge} — game-bus listeners bridging to {@link EclipseHooks}.</li>
 *   <li>Client setup, if and only if {@code Dist.CLIENT}.</li>
 * </ol>
 */
@Mod(SolnoLix.MODID)
public final class SolnoLix {

    public static final String MODID = "solnolix";
    public static final String NAME = "She Remembers";
    public static final Logger LOGGER = LogUtils.getLogger();

    public SolnoLix(IEventBus modBus, ModContainer container) {
        LOGGER.info("[{}] Initialising. Curiosity before fear.", NAME);

        // Registries come first so the deferred holders exist before configs, payloads or hooks
        // reference them.
        EclipseRegistries.bootstrap();
        ((EclipsePlatformNeoForge) EclipsePlatform.get()).attach(modBus);
        // Runs after the platform is attached to the mod bus, since config registration goes
        // through that bus.
        EclipseConfigs.bootstrap();
        EclipseNetwork.register();
        // Payload handlers are attached when the mod bus fires the payload registration event.
        modBus.addListener(((EclipsePlatformNeoForge) EclipsePlatform.get())::attachPayloads);

        // Mod-bus listeners handle loading-time registration; gameplay events arrive on this
        // separate game bus.
        IEventBus gameBus = NeoForge.EVENT_BUS;
        // The neutral hooks are bootstrapped before the bridge is registered, so no forwarded
        // event reaches them unprepared.
        EclipseHooks.bootstrap();
        gameBus.register(new EclipseHooksNeoForge());

        // The client branch keeps client-only classes from loading on a dedicated server.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            ClientSetup.init(modBus, gameBus, container);
        }

        LOGGER.info("[{}] Foundation ready. The world looks normal.", NAME);
    }
}
