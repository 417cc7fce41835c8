/*
 * Shows a reader the carved text that a stone's position selects, and on the server also counts
 * the reading toward the player's progress. The text comes from a position hash over a fixed list,
 * so any stone at the same coordinates always gives the same line. A right-click with an empty
 * hand sends the carving as gray italic chat, plays a low chime and records a memory in the saved
 * data. It then marks the stone as read. Once the returned count reaches four inside the Forgotten
 * Forest, a second, directional line is added.
 */
package com.solnolix.world;

import com.solnolix.memory.MemoryCategory;
import com.solnolix.memory.MemoryManager;
import com.solnolix.persistence.EclipseSavedData;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A carved stone. Each position shows one of a fixed set of fragments.
 */
public class RelicBlock extends Block {

    private static final String[] FRAGMENTS = {
            "We carved these stones so we would not forget. We forgot anyway.",
            "It asked us what a name was. We could not answer without giving it one.",
            "The trees stopped growing the year the sky stopped changing. No one spoke of it.",
            "It learns the way water learns the shape of a cup. Slowly. Completely.",
            "We taught it to remember. That was the mistake. Or the gift. We never agreed.",
            "Do not read to the end. Some things are kinder as fragments.",
            "The last of us left a door open. We do not know for whom.",
            "It does not want to hurt you. It wants to be understood. These are not always different.",
            "Memory is a place. We built too close to it. The forest grew over the road back.",
            "You are not the first to find this. You may be the first it has waited for.",
            "When you are afraid, ask: of the dark — or of being seen in it?",
            "We asked it to promise it would be kind. It asked what a promise was.",
            "Everything it knows, it learned from someone who is no longer here.",
            "If you are reading this, then something remembered you before you arrived.",
    };

    public RelicBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Deterministic per position, so the same stone teaches the same thing. */
    public static String fragmentAt(BlockPos pos) {
        // Weights the coordinates and reduces them modulo the list's fourteen entries; floorMod
        // keeps the index in 0..13 even when the sum is negative. For example, (1, 64, 2) gives 31
        // + 34 + 64 = 129, which is index 3, and (-1, 0, 0) gives -31, which is index 11.
        int i = Math.floorMod(pos.getX() * 31 + pos.getZ() * 17 + pos.getY(),
                FRAGMENTS.length);
        return FRAGMENTS[i];
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only reports success, so chat, sound and saved state are all produced once,
        // by the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // The empty message leaves a blank chat line that sets the carving apart from earlier
        // text.
        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(Component.literal("— carved into the stone —")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.literal(fragmentAt(pos))
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));

        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.5f, 0.6f);

        // Remember the reading and count this stone for the player.
        if (player instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
            EclipseSavedData data = EclipseSavedData.get(sl.getServer());
            // The day is the overworld clock divided by a 24000-tick day, so a clock of 50000
            // records day 2.
            MemoryManager.record(sp, data, "read_the_stones", MemoryCategory.IMPORTANT,
                    "memory.solnolix.read_the_stones", sl.getOverworldClockTime() / 24000L, 0.8);
            // The count returned by the player's state is what gates the hint below, so it has to
            // be taken before the check.
            int stones = data.state(sp).markStoneRead(pos);
            // Marks the saved data changed so that the new memory and stone count get written out.
            data.setDirty();

            // From the fourth stone on, and only inside the Forgotten Forest,
            // the carving adds a hint toward where she was made.
            if (stones >= 4
                    && sl.dimension().equals(EclipseDimensions.FORGOTTEN_FOREST)) {
                player.sendSystemMessage(Component
                        .literal("— and beneath the carving, newer, smaller: —")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                player.sendSystemMessage(Component
                        .literal("'She was made where the trees refuse to grow. "
                                + SilentGroveDirector.directionHint(sp) + "'")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
        }
        // CONSUME ends the interaction here on the server.
        return InteractionResult.CONSUME;
    }
}
