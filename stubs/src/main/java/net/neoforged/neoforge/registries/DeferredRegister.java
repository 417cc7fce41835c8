// Stand-in for NeoForge's deferred register.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final Registry<T> registry;
    private final String namespace;
    private final Map<Identifier, Entry<T, ? extends T>> entries = new LinkedHashMap<>();
    private boolean seenRegisterEvent;

    private DeferredRegister(Registry<T> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry, namespace);
    }

    public <I extends T> Supplier<I> register(String name, Function<Identifier, ? extends I> factory) {
        if (seenRegisterEvent) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        Identifier id = Identifier.fromNamespaceAndPath(namespace, name);
        Entry<T, I> entry = new Entry<>(id, factory);
        if (entries.putIfAbsent(id, entry) != null) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        return entry;
    }

    /**
     * Calling this twice here just adds a second listener, whereas NeoForge's DeferredRegister
     * throws if it is registered to an event bus more than once.
     */
    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, event -> {
            if (event.getRegistry() != registry) {
                return;
            }
            seenRegisterEvent = true;
            for (Entry<T, ? extends T> entry : entries.values()) {
                entry.bind(registry);
            }
        });
    }

    private static final class Entry<T, I extends T> implements Supplier<I> {
        private final Identifier id;
        private final Function<Identifier, ? extends I> factory;
        private I value;

        private Entry(Identifier id, Function<Identifier, ? extends I> factory) {
            this.id = id;
            this.factory = factory;
        }

        private void bind(Registry<T> registry) {
            if (value == null) {
                value = Registry.register(registry, id, factory.apply(id));
            }
        }

        @Override
        public I get() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value: " + id);
            }
            return value;
        }
    }
}
