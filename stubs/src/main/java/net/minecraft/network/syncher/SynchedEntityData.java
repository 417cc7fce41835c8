// Stand-in for Minecraft's synched entity data.
package net.minecraft.network.syncher;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Entity entity;
    private final Map<EntityDataAccessor<?>, Object> values;

    private SynchedEntityData(Entity entity, Map<EntityDataAccessor<?>, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    /**
     * Ignores the owner and draws ids from one global counter; the game numbers ids per entity
     * class, carrying on from its superclass.
     */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("Unknown synched data key " + key.id() + " for " + entity);
        }
        return (T) values.get(key);
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        get(key);
        if (!Objects.equals(values.get(key), value)) {
            values.put(key, value);
            entity.onSyncedDataUpdated(key);
        }
    }

    /** Every value, for the launcher to copy to the client's copy of the entity. */
    public Map<EntityDataAccessor<?>, Object> packAll() {
        return Map.copyOf(values);
    }

    @SuppressWarnings("unchecked")
    public void assignValues(Map<EntityDataAccessor<?>, Object> from) {
        from.forEach((key, value) -> {
            if (values.containsKey(key)) set((EntityDataAccessor<Object>) key, value);
        });
    }

    public static class Builder {
        private final Entity entity;
        private final Map<EntityDataAccessor<?>, Object> values = new LinkedHashMap<>();

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key)) {
                throw new IllegalArgumentException("Duplicate synched data key " + key.id());
            }
            values.put(key, value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(entity, values);
        }
    }
}
