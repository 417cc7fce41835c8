package com.solnolix.notebook;

import com.solnolix.client.NotebookClient;
import com.solnolix.entity.doll.DollEntity;
import com.solnolix.registry.EclipseDataComponents;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * The notebook item. Using it on the server marks it read and refreshes the
 * item's component snapshot; on the client it opens the notebook screen from
 * the stack component.
 * <p>
 * Suppression rule: while a tier-3 doll is within
 * {@link #SCREEN_SUPPRESS_RANGE}, no screen opens. Inside
 * {@link #WARD_RANGE}, using the notebook wards the doll at the cost of a page.
 */
public class NotebookItem extends Item {

    private static final int REFRESH_INTERVAL_TICKS = 5;
    private static final double WARD_RANGE = 16.0;
    private static final double SCREEN_SUPPRESS_RANGE = 24.0;

    public NotebookItem(Properties properties) {
        super(properties);
    }

    /**
     * Client and server decide independently: the client only chooses whether to show the screen,
     * the server wards, warns or marks read.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            // Client-side mirror of the server's gating: no screen opens near
            // a tier-3 doll.
            if (nearbyMonster(level, player, SCREEN_SUPPRESS_RANGE) == null) {
                NotebookClient.open(stack);
            }
        }
        else if (player instanceof ServerPlayer sp) {
            // Ward range (16) is checked first, so inside 16 blocks the ward fires; between 16 and
            // 24 the player only gets the warning; beyond 24 the open proceeds.
            DollEntity monster = nearbyMonster(level, player, WARD_RANGE);
            if (monster != null) {
                NotebookService.ward(sp, stack, monster);
            }
            else if (nearbyMonster(level, player, SCREEN_SUPPRESS_RANGE) != null) {
                // Too close to read safely: no screen, and telling you why.
                sp.sendSystemMessage(Component.literal("Not now. She is too close.")
                        .withStyle(ChatFormatting.DARK_RED,
                                ChatFormatting.ITALIC), false);
            }
            else {
                NotebookService.onOpened(sp, stack);
            }
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns the closest tier-3 doll in a box inflated by radius, skipping apparitions and
     * departing dolls; null if none. The box is a cube, so a doll at a corner may be farther than
     * radius.
     */
    private static DollEntity nearbyMonster(Level level, Player player, double radius) {
        DollEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        for (DollEntity d : level.getEntitiesOfClass(DollEntity.class,
                player.getBoundingBox().inflate(radius))) {
            // Only tier 3 and above counts as a monster for both ward and suppression.
            if (d.getDistortionTier() < 3 || d.isApparition() || d.isDeparting()) continue;
            double sqr = d.distanceToSqr(player);
            if (sqr < bestSqr) {
                bestSqr = sqr;
                best = d;
            }
        }
        return best;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
        // Refresh runs every 5 game ticks, i.e. four times a second at 20 ticks per second, per
        // carried notebook stack.
        if (entity instanceof ServerPlayer sp && level.getGameTime() % REFRESH_INTERVAL_TICKS == 0L) {
            NotebookService.refresh(sp, stack);
        }
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Unread pages glint.
        CompoundTag tag = stack.get(EclipseDataComponents.NOTEBOOK_STATE.get());
        // A stack without the component never glints.
        return tag != null && NotebookState.fromTag(tag).hasUnread();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // Generic hint only: no page count, no title preview.
        tooltip.accept(Component.translatable("item.solnolix.notebook.tip")
                .withStyle(ChatFormatting.DARK_GRAY,
                        ChatFormatting.ITALIC));
    }
}
