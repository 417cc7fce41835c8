// Stand-in for Fabric API's attachment internals: the types by id, and saving an entity's persistent attachments under "fabric:attachments".
package net.fabricmc.fabric.impl.attachment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class AttachmentRegistryImpl {
    private static final String KEY = "fabric:attachments";
    private static final Map<Identifier, AttachmentType<?>> TYPES = new LinkedHashMap<>();

    private AttachmentRegistryImpl() {
    }

    public static void register(AttachmentType<?> type) {
        if (TYPES.putIfAbsent(type.identifier(), type) != null) {
            throw new IllegalArgumentException("Attachment type " + type.identifier() + " is already registered");
        }
    }

    public static void save(Map<AttachmentType<?>, Object> attachments, ValueOutput output) {
        CompoundTag saved = new CompoundTag();
        attachments.forEach((type, value) -> {
            if (type.isPersistent()) saved.put(type.identifier().toString(), encode(type, value));
        });
        if (!saved.isEmpty()) output.store(KEY, CompoundTag.CODEC, saved);
    }

    public static void load(ValueInput input, Map<AttachmentType<?>, Object> attachments) {
        input.read(KEY, CompoundTag.CODEC).ifPresent(saved -> {
            for (String key : saved.keySet()) {
                AttachmentType<?> type = TYPES.get(Identifier.tryParse(key));
                // Data of an attachment type nobody registered this session is dropped, as Fabric does.
                if (type != null && type.isPersistent()) attachments.put(type, type.persistenceCodec().decode(saved.get(key)));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <A> Tag encode(AttachmentType<A> type, Object value) {
        return type.persistenceCodec().encode((A) value);
    }
}
