// Stand-in for NeoForge's key mapping registration event: mappings join the options; their category must be registered first.
package net.neoforged.neoforge.client.event;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final Options options;
    private final Set<KeyMapping.Category> categories = new HashSet<>();

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void registerCategory(KeyMapping.Category category) {
        if (!categories.add(category)) throw new IllegalArgumentException("Category " + category.id() + " is already registered");
    }

    public void register(KeyMapping mapping) {
        if (!categories.contains(mapping.getCategory())) {
            throw new IllegalStateException("Key mapping " + mapping.getName() + " names an unregistered category " + mapping.getCategory().id());
        }
        options.keyMappings.add(mapping);
    }
}
