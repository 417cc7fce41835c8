package com.solnolix.mixin.client;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor to the boss bars held by vanilla's boss health overlay, keyed by
 * boss event id.
 */
@Mixin(BossHealthOverlay.class)
public interface BossHealthOverlayAccessor {
    /**
     * The mixin accessor name maps to the private field of that name on the overlay, so renaming
     * the string breaks the lookup at load time.
     */
    @Accessor("events")
    Map<UUID, LerpingBossEvent> solnolix$events();
}
