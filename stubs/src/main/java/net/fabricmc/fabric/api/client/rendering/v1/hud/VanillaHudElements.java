// Stand-in for Fabric API's ids of the vanilla HUD elements.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    public static final Identifier BOSS_BAR = Identifier.withDefaultNamespace("boss_bar");

    private VanillaHudElements() {
    }
}
