// Stand-in for Fabric API's key mapping helper: the mapping joins the client options, its category registered on first sight.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyMappingHelper {
    private static final Set<KeyMapping.Category> CATEGORIES = new HashSet<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        Minecraft mc = Minecraft.getInstance();
        for (KeyMapping existing : mc.options.keyMappings) {
            if (existing.getName().equals(mapping.getName())) {
                throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
            }
        }
        CATEGORIES.add(mapping.getCategory());
        mc.options.keyMappings.add(mapping);
        return mapping;
    }
}
