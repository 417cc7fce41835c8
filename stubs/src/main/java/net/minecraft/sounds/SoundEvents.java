// Stand-in for Minecraft's sounds.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("block.amethyst_block.chime");
    public static final SoundEvent BOOK_PAGE_TURN = register("item.book.page_turn");
    public static final SoundEvent CHEST_CLOSE = register("block.chest.close");
    public static final SoundEvent ITEM_BREAK = register("entity.item.break");
    public static final SoundEvent ITEM_PICKUP = register("entity.item.pickup");
    /**
     * These holders wrap the sound directly, whereas in Minecraft they are the registry's
     * reference holders.
     */
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = Holder.direct(register("block.note_block.bass"));
    public static final Holder<SoundEvent> NOTE_BLOCK_FLUTE = Holder.direct(register("block.note_block.flute"));
    public static final SoundEvent PORTAL_TRAVEL = register("block.portal.travel");
    public static final SoundEvent PORTAL_TRIGGER = register("block.portal.trigger");
    public static final SoundEvent WOODEN_TRAPDOOR_CLOSE = register("block.wooden_trapdoor.close");
    public static final SoundEvent WOOD_BREAK = register("block.wood.break");
    public static final SoundEvent WOOD_FALL = register("block.wood.fall");
    public static final SoundEvent WOOL_BREAK = register("block.wool.break");
    public static final SoundEvent WOOL_FALL = register("block.wool.fall");
    public static final SoundEvent WOOL_STEP = register("block.wool.step");

    private static SoundEvent register(String path) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
