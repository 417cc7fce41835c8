// Stand-in for Fabric API's attachment registry: builds and registers attachment types.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.fabricmc.fabric.impl.attachment.AttachmentRegistryImpl;
import net.minecraft.resources.Identifier;

public final class AttachmentRegistry {
    private AttachmentRegistry() {
    }

    public static <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> consumer) {
        Builder<A> builder = new Builder<>();
        consumer.accept(builder);
        AttachmentType<A> type = new AttachmentType<>(id, builder.initializer, builder.persistenceCodec);
        AttachmentRegistryImpl.register(type);
        return type;
    }

    /**
     * Only an initializer and a persistence codec are kept, whereas Fabric's builder also offers
     * copy-on-death and syncing settings.
     */
    public static final class Builder<A> {
        private Supplier<A> initializer;
        private Codec<A> persistenceCodec;

        private Builder() {
        }

        public Builder<A> initializer(Supplier<A> initializer) {
            this.initializer = initializer;
            return this;
        }

        public Builder<A> persistent(Codec<A> codec) {
            this.persistenceCodec = codec;
            return this;
        }
    }
}
