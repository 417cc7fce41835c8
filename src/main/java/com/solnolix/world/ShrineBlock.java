/*
 * Runs a sewing table block that reacts to what the player holds: a doll item seats her doll, the
 * notebook drives the confrontation, and an empty hand shows a description. The block has a fixed
 * full-width, twelve-pixel-tall shape. The player's saved shrine-doll-seated flag links these
 * paths: seating sets it, while both the notebook path and the description read it. Because of
 * that flag, a notebook can only begin the confrontation after a doll has been seated. While a
 * ceremony is running, the notebook goes to the ceremony's table step rather than starting it
 * again.
 */
package com.solnolix.world;

import com.solnolix.entity.doll.DollEntity;
import com.solnolix.entity.doll.DollItem;
import com.solnolix.memory.MemoryCategory;
import com.solnolix.memory.MemoryManager;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.PlayerEclipseState;
import com.solnolix.registry.EclipseEntities;
import com.solnolix.registry.EclipseItems;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Her sewing table.
 *
 * <p>A doll item can be seated here; offering the notebook while she is
 * seated begins the confrontation.
 */
public class ShrineBlock extends Block {

    /** Full width, twelve pixels tall. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 12, 16);

    public ShrineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The box is 12/16 of a block tall, which is the 0.75 height used when placing the doll.
        return SHAPE;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack,
                                          BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand,
                                          BlockHitResult hitResult) {
        boolean isDoll = stack.is(EclipseItems.DOLL.get());
        boolean isNotebook = stack.is(EclipseItems.NOTEBOOK.get());
        // Any other item returns TRY_WITH_EMPTY_HAND, so the game falls back to useWithoutItem and
        // shows the description.
        if (!isDoll && !isNotebook) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // The client only reports success; spawning, saved state and messages are handled on the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) {
            return InteractionResult.CONSUME;
        }
        return isDoll ? seatHer(stack, sl, pos, sp) : offerNotebook(sl, pos, sp);
    }

    private static InteractionResult offerNotebook(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // The ceremony check comes before the seated check so that an active confrontation is
        // continued, not started a second time.
        if (ConfrontationDirector.isCeremonyActive(player)) {
            ConfrontationDirector.onNotebookOnTable(player, level, pos);
            return InteractionResult.CONSUME;
        }
        PlayerEclipseState st = EclipseSavedData.get(player).state(player);
        // The seated flag comes from saved per-player state, not from looking for an entity at the
        // table.
        if (st.isShrineDollSeated()) {
            ConfrontationDirector.begin(player, level, pos);
            return InteractionResult.CONSUME;
        }
        sys(player, "The table is bare. Whatever you meant to say, she is not here to hear it.");
        return InteractionResult.CONSUME;
    }

    /**
     * She comes home: spawns her doll seated on the table, carrying over the
     * agitation stored on the item, and records the memory.
     */
    private static InteractionResult seatHer(ItemStack stack,
                                             ServerLevel level, BlockPos pos, ServerPlayer player) {
        EclipseSavedData data = EclipseSavedData.get(player);
        PlayerEclipseState st = data.state(player);

        // An ended relationship is not restarted by setting the doll on the
        // table.
        if (st.ending() == EclipseEnding.RELEASE || st.ending() == EclipseEnding.BAD) {
            sys(player, "The table keeps its shape. Nothing answers.");
            return InteractionResult.CONSUME;
        }

        // Refuses a second seating and leaves the held stack untouched.
        if (st.isShrineDollSeated()) {
            sys(player, "She is already here.");
            return InteractionResult.CONSUME;
        }

        // If her doll is already out in a loaded level, the cloth is empty:
        // use it up without spawning a second one.
        if (dollAlreadyOut(level, player.getUUID())) {
            // One item is used up even though no doll is spawned in this case.
            stack.shrink(1);
            level.playSound(null, pos, SoundEvents.WOOL_FALL, SoundSource.NEUTRAL, 0.6f, 0.7f);
            sys(player, "Empty cloth. She is already somewhere, being herself.");
            return InteractionResult.CONSUME;
        }

        DollEntity doll =
                EclipseEntities.DOLL.get().create(level, EntitySpawnReason.TRIGGERED);
        // If creation returns null, the result is FAIL, and the stack and seated flag stay
        // unchanged.
        if (doll == null) return InteractionResult.FAIL;

        // She is centred on the block, 0.75 up on the table's top surface, and turned 180 degrees
        // from the player's yaw so that she faces them.
        doll.snapTo(pos.getX() + 0.5, pos.getY() + 0.75, pos.getZ() + 0.5,
                player.getYRot() + 180f, 0f);
        doll.setOwner(player);
        // The state she was left in is the state she arrives in.
        doll.setAgitation(DollItem.readAgitation(stack));
        // The doll must be added to the level before seatAtShrine is called on it.
        level.addFreshEntity(doll);
        // Seat her only after she has been added to the level.
        doll.seatAtShrine(pos);

        // The flag is set only after a successful spawn, so a failed create leaves the table free
        // for another try.
        st.setShrineDollSeated(true);
        MemoryManager.record(player, data, "brought_home",
                MemoryCategory.CORE,
                "memory.solnolix.brought_home", level.getOverworldClockTime() / 24000L, 1.0);
        data.setDirty();

        // Seating uses up exactly one item, once the doll is in the world and the state has been
        // saved.
        stack.shrink(1);
        level.playSound(null, pos, SoundEvents.WOOL_FALL, SoundSource.NEUTRAL, 0.7f, 0.8f);
        sys(player, "She settles into the hollow worn in the wood. It is exactly her size.");
        return InteractionResult.CONSUME;
    }

    /**
     * Whether a living, non-apparition doll owned by {@code owner} exists in
     * any of the server's levels.
     */
    private static boolean dollAlreadyOut(ServerLevel level, UUID owner) {
        // Checks every level, but getEntities only returns loaded entities, so a doll in an
        // unloaded chunk is not found.
        for (ServerLevel sl : level.getServer().getAllLevels()) {
            // Apparitions and dead dolls do not count; only a living, real doll with a matching
            // owner blocks a new spawn.
            if (!sl.getEntities(EclipseEntities.DOLL.get(),
                    d -> d instanceof DollEntity dd
                            && dd.isAlive()
                            && !dd.isApparition()
                            && owner.equals(dd.getOwnerId())).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // As with the item path, the client only reports success and the server sends the text.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(Component.literal("— her sewing table —")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));

        // The description depends on whether her doll is seated here.
        boolean homeAlready = player instanceof ServerPlayer sp
                && EclipseSavedData.get(sp).state(sp).isShrineDollSeated();
        // homeAlready is false for anything that is not a ServerPlayer, so such a player always
        // sees the empty-table text.
        if (homeAlready) {
            sysToAny(player, "She sits exactly where the wood is worn. She does not look up.");
            // Hints that something should be said here.
            sysToAny(player, "She is waiting for words.");
        } else {
            sysToAny(player, "Needle scores. Thread grooves. A doll-shaped hollow worn into the wood,");
            sysToAny(player, "small and exact. Someone sat here a very long time, making one thing.");
        }
        return InteractionResult.CONSUME;
    }

    private static void sys(ServerPlayer player, String s) {
        // Both helpers use the same gray italic style as the stone carvings.
        player.sendSystemMessage(Component.literal(s)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    /** Same as {@link #sys}, for any player. */
    private static void sysToAny(Player player, String s) {
        // Takes a plain Player so that useWithoutItem can call it without casting.
        player.sendSystemMessage(Component.literal(s)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
