// Stand-in for Fabric API's HUD element registry: the HUD's elements by id, starting with the vanilla ones (which draw nothing here).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        // Only the boss bar is seeded, while Fabric API holds every vanilla element.
        ELEMENTS.put(VanillaHudElements.BOSS_BAR, (graphics, deltaTracker) -> { });
    }

    private HudElementRegistry() {
    }

    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        HudElement original = ELEMENTS.get(id);
        if (original == null) throw new IllegalArgumentException("No HUD element " + id + " to replace");
        ELEMENTS.put(id, replacer.apply(original));
    }
}
