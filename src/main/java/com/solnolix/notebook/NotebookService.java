package com.solnolix.notebook;

import com.solnolix.core.event.EclipseEvents;
import com.solnolix.dialogue.DialogueLibrary;
import com.solnolix.dialogue.EntityLine;
import com.solnolix.entity.doll.DollEntity;
import com.solnolix.entity.mind.EntityMind;
import com.solnolix.memory.MemoryCategory;
import com.solnolix.memory.MemoryManager;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.PlayerEclipseState;
import com.solnolix.registry.EclipseDataComponents;
import com.solnolix.registry.EclipseItems;
import com.solnolix.relationship.RelationshipManager;
import com.solnolix.relationship.RelationshipStage;
import com.solnolix.util.EclipseLog;
import com.solnolix.world.EclipseEnding;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * The notebook's server side, and the single owner of
 * {@link EclipseDataComponents#NOTEBOOK_STATE} on item stacks.
 *
 * <p>The component snapshot lives on the stack. The {@link #refresh} -> sync
 * step is idempotent: it rebuilds from PlayerEclipseState and only writes the
 * component when it differs.
 *
 * <p><b>The ward</b> fires only via an explicit right-click near a tier-3
 * monster, and costs the newest page.
 */
public final class NotebookService {

    private NotebookService() {
    }

    /** Idempotently bring a stack snapshot in line with server truth. */
    public static void refresh(ServerPlayer player, ItemStack stack) {
        // Carrying the notebook counts as discovering it, so the first refresh sets the flag even
        // without opening.
        EclipseSavedData data = EclipseSavedData.get(player);
        PlayerEclipseState state = data.state(player);
        if (!state.notebook().isDiscovered()) {
            state.notebook().setDiscovered(true);
            data.setDirty();
        }
        // A manifested Doll still in the dormant stage is noticed and moved to
        // Observation once the player carries the notebook.
        if (state.isDollManifested() && state.relationship().stage() == RelationshipStage.DORMANT
                && !state.relationship().hasBeenNoticed()) {
            // Notice then force the stage, in that order, so the notice is recorded while still
            // dormant.
            RelationshipManager.notice(player, data, worldDay(player));
            RelationshipManager.forceStage(player, data, RelationshipStage.OBSERVATION);
        }
        // Nothing new is written after the bad ending.
        if (state.ending() != EclipseEnding.BAD) {
            long day = worldDay(player);
            Optional<EntityLine> toWrite = EntityMind.considerWriting(state, day);
            // write returns false for a line already present, so only a real append marks the data
            // dirty.
            if (toWrite.isPresent() && state.notebook().write(toWrite.get().id(), day)) {
                data.setDirty();
            }
        }
        // Synced even when nothing changed; syncComponent skips identical snapshots.
        syncComponent(state, stack);
    }

    /** Sync the notebook items the player holds in either hand. */
    public static void syncHeldNotebooks(ServerPlayer player) {
        EclipseSavedData data = EclipseSavedData.get(player);
        PlayerEclipseState state = data.state(player);
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.is(EclipseItems.NOTEBOOK.get())) {
                syncComponent(state, stack);
            }
        }
    }

    /** Tier-3 ward: tear the newest entry, once, and be honest about it. */
    public static void ward(ServerPlayer player, ItemStack stack, DollEntity monster) {
        EclipseSavedData data = EclipseSavedData.get(player);
        PlayerEclipseState state = data.state(player);
        // Checked before tryWard, so an empty notebook never asks the doll and never costs
        // anything.
        if (state.notebook().isEmpty()) {
            player.sendSystemMessage(Component.literal("The pages are gone. Nothing holds her now.")
                    .withStyle(ChatFormatting.DARK_RED,
                            ChatFormatting.ITALIC), false);
            return;
        }
        // A refused ward tears no page and records no memory.
        if (!monster.tryWard()) {
            return; // the doll refused the ward
        }
        // Save is marked dirty and the stack resynced before the memory and effects so the lost
        // page shows at once.
        NotebookProgress.Entry torn = state.notebook().tearLatest();
        data.setDirty();
        syncComponent(state, stack);
        // The Doll remembers her words being used against her.
        MemoryManager.record(player, data, "used_my_words", MemoryCategory.IMPORTANT,
                "memory.solnolix.used_my_words", worldDay(player), 1.2);
        ServerLevel level = player.level();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BOOK_PAGE_TURN,
                SoundSource.PLAYERS, 1f, 0.8f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ITEM_BREAK,
                SoundSource.PLAYERS, 0.7f, 1.5f);
        level.sendParticles(ParticleTypes.POOF,
                player.getX(), player.getY() + 1.3, player.getZ(), 8, 0.3, 0.3, 0.3, 0.01);
        player.sendSystemMessage(Component.literal(
                        "She stops. She is reading her own hand \u2014 a page tears away.")
                .withStyle(ChatFormatting.GRAY,
                        ChatFormatting.ITALIC), false);
        // torn cannot be null after the empty check; the "?" only guards the log.
        EclipseLog.mind("[ward] {} tore '{}' to hold the monster",
                player.getName().getString(), torn != null ? torn.lineId() : "?");
    }

    /** Server-side open: marks the notebook discovered and read, then posts
     *  the notebook-opened event. */
    public static void onOpened(ServerPlayer player, ItemStack stack) {
        EclipseSavedData data = EclipseSavedData.get(player);
        PlayerEclipseState state = data.state(player);
        // Set unconditionally, but only a change in the unread flag marks the data dirty here.
        state.notebook().setDiscovered(true);
        if (state.notebook().hasUnread()) {
            state.notebook().markRead();
            data.setDirty();
        }
        syncComponent(state, stack);
        EclipseEvents.postNotebookOpened(player);
    }

    /** Write into the stack component only when the snapshot actually
     *  differs, so periodic refreshes don't re-sync identical data. */
    private static void syncComponent(PlayerEclipseState state, ItemStack stack) {
        CompoundTag next = buildSnapshot(state).toTag();
        CompoundTag current = stack.get(EclipseDataComponents.NOTEBOOK_STATE.get());
        // NBT equality compares the whole tag, so any page, flag or stage change triggers a write;
        // a stack with no component always differs.
        if (!next.equals(current)) {
            stack.set(EclipseDataComponents.NOTEBOOK_STATE.get(), next);
        }
    }

    public static NotebookState buildSnapshot(PlayerEclipseState state) {
        List<NotebookState.Page> pages = new ArrayList<>();
        for (NotebookProgress.Entry entry : state.notebook().entries()) {
            // An unknown line id simply has no page.
            Optional<EntityLine> line = DialogueLibrary.INSTANCE.byId(entry.lineId());
            // Entries stay in write order, so page order follows the order lines were written.
            line.ifPresent(l -> pages.add(new NotebookState.Page(l.titleKey(), l.textKeys())));
        }
        return new NotebookState(pages, state.notebook().hasUnread(), state.relationship().stage().key());
    }

    /** Day number from the larger of the overworld clock and the game time. */
    public static long worldDay(ServerPlayer player) {
        // Taking the larger clock keeps the day from running backward if one clock lags; 24000
        // ticks is one day, so tick 50000 is day 2.
        return Math.max(player.level().getOverworldClockTime(),
                player.level().getGameTime()) / 24000L;
    }
}
