/*
 * Lets a player travel between the Overworld and the Forgotten Forest, in either direction, by
 * using this item on the server. use checks which dimension the player is in, picks the other one
 * as the destination and asks safeArrival for a dry, standable block near the same x/z. If any
 * step fails, refuse sends a short message and the use fails. On success it records a memory when
 * entering the forest, plays departure and arrival sounds, teleports the player, sends a message
 * and starts a cooldown.
 */
package com.solnolix.world;

import com.solnolix.memory.MemoryCategory;
import com.solnolix.memory.MemoryManager;
import com.solnolix.persistence.EclipseSavedData;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The Eclipse Key.
 *
 * <p>Used in the Overworld it carries the player into the Forgotten Forest; used in
 * the Forgotten Forest it carries them back to the Overworld. Anywhere else, or
 * without a safe place to arrive, the way does not open.</p>
 */
public class EclipseKeyItem extends Item {
    public EclipseKeyItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // On the client, or for a player that is not a server player, nothing happens here but
        // SUCCESS is still returned; the server-side call does the actual travel.
        if (!(level instanceof ServerLevel current) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }

        MinecraftServer server = current.getServer();
        boolean inForest = current.dimension().equals(EclipseDimensions.FORGOTTEN_FOREST);
        // Only the Overworld and the Forgotten Forest are accepted; using the key in any other
        // dimension is refused.
        if (!inForest && !current.dimension().equals(Level.OVERWORLD)) {
            return refuse(sp);
        }

        ServerLevel destination = inForest
            ? server.overworld()
            : server.getLevel(EclipseDimensions.FORGOTTEN_FOREST);
        // getLevel returns null when the server has no level for that key, so the key cannot open
        // a way into a missing forest dimension.
        if (destination == null) {
            return refuse(sp);
        }

        // The search starts at the player's own block column, with x and z carried over unscaled
        // between the two dimensions.
        BlockPos safe = safeArrival(destination, Mth.floor(player.getX()), Mth.floor(player.getZ()));
        if (safe == null) {
            return refuse(sp);
        }
        int ax = safe.getX();
        int ay = safe.getY();
        int az = safe.getZ();

        // The memory is recorded only on the way into the forest. The day number is whole
        // overworld days, so a clock time of 50000 gives day 2.
        if (!inForest) {
            long day = current.getOverworldClockTime() / 24000L;
            EclipseSavedData data = EclipseSavedData.get(server);
            MemoryManager.record(sp, data, "walked_the_forest",
                MemoryCategory.IMPORTANT, "memory.solnolix.walked_the_forest", day, 1.0D);
        }

        current.playSound(null, BlockPos.containing(player.position()),
            SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.7F, 0.6F);
        // The +0.5 centres the player on the found block, and the empty set means every coordinate
        // is absolute. The player's yaw and pitch are kept.
        sp.teleportTo(destination, ax + 0.5, ay, az + 0.5, Set.of(), player.getYRot(), player.getXRot(), true);
        destination.playSound(null, ax, ay, az, SoundEvents.PORTAL_TRAVEL,
            SoundSource.PLAYERS, 0.6F, 0.7F);

        sp.sendSystemMessage(inForest
            ? Component.literal("You step back into the ordinary world.").withStyle(ChatFormatting.GRAY)
            : Component.literal("The way opens. You step into the Forgotten Forest...")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);

        // A cooldown of 100 ticks, which is five seconds. Refused uses return before reaching this
        // line, so they set no cooldown.
        player.getCooldowns().addCooldown(stack, 100);
        return InteractionResult.SUCCESS;
    }

    /**
     * The true flag shows the message above the hotbar instead of in chat; FAIL tells the game the
     * use did not happen.
     */
    private static InteractionResult refuse(ServerPlayer player) {
        player.sendSystemMessage(
            Component.literal("The way will not open.").withStyle(ChatFormatting.DARK_GRAY), true);
        return InteractionResult.FAIL;
    }

    /**
     * A standable spot near the column, or null. Teleporting onto terrain height
     * alone can land players in water or mid-air, so search outward ring by ring,
     * loading each chunk before reading its heightmap: solid, motion-blocking,
     * dry ground with two dry, collision-free blocks above.
     */
    private static BlockPos safeArrival(ServerLevel destination, int x, int z) {
        // Rings grow from r = 0 to 4, which covers at most a 9x9 area of 81 columns. The check
        // below keeps only each ring's border, so r = 1 tests 8 columns and r = 4 tests 32.
        for (int r = 0; r <= 4; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int qx = x + dx;
                    int qz = z + dz;
                    destination.getChunk(qx >> 4, qz >> 4);
                    // This heightmap gives the first block above the highest motion-blocking,
                    // non-leaf block, so that y is where the feet would stand.
                    int y = destination.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, qx, qz);
                    BlockPos feet = new BlockPos(qx, y, qz);
                    BlockPos head = feet.above();
                    BlockPos groundPos = feet.below();
                    if (destination.getFluidState(feet).isEmpty()
                        && destination.getFluidState(head).isEmpty()
                        && destination.getFluidState(groundPos).isEmpty()
                        && destination.getBlockState(groundPos).blocksMotion()
                        && destination.getBlockState(feet).getCollisionShape(destination, feet).isEmpty()
                        && destination.getBlockState(head).getCollisionShape(destination, head).isEmpty()) {
                        // The first column that passes wins. Nearer rings are tried first, and
                        // within a ring lower dx comes first, then lower dz.
                        return feet;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // The tooltip text comes from a translation key, so it can change per language without
        // touching this code.
        tooltip.accept(Component.translatable("item.solnolix.eclipse_key.tip")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
