package com.solnolix.world;

import com.solnolix.registry.EclipseItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Item lights.
 *
 * <p>A light-emitting block item held in either hand places an invisible
 * {@link LightBlock} at the player's head or feet, at that block's emission level.
 * The flashlight instead ray-casts up to six blocks along the look and lights that
 * spot at full level. When nothing that gives light is held, the light is removed
 * (only a light block is ever cleared, never a real block). At most one light per
 * player.</p>
 */
public final class FlashlightHandler {
    /** Light level placed by the flashlight. */
    private static final int FLASHLIGHT_LIGHT = 15;

    /**
     * level is a light level from 1 to 15; directed means the flashlight ray is used instead of
     * the head or feet position.
     */
    private record Held(int level, boolean directed) {}

    /**
     * These two maps are kept in step: an entry in one always has a matching entry in the other,
     * and removeLight clears both.
     */
    private final Map<UUID, GlobalPos> lit = new HashMap<>();
    private final Map<UUID, Integer> litLevel = new HashMap<>();

    public void onPlayerTick(ServerPlayer player) {
        ServerLevel level = player.level();
        UUID id = player.getUUID();
        Held held = heldLight(player);
        if (held == null) {
            removeLight(level.getServer(), id);
            return;
        }

        BlockPos target = held.directed() ? pick(level, player) : ambientPos(level, player);
        if (target == null) {
            removeLight(level.getServer(), id);
            return;
        }

        GlobalPos prev = lit.get(id);
        Integer prevLevel = litLevel.get(id);
        boolean moved = prev == null
            || !prev.pos().equals(target)
            || !prev.dimension().equals(level.dimension());
        // The light is moved only when its position, dimension or level changes, or when it is
        // gone (another player's light left the shared spot), so a player standing still costs no
        // block updates each tick.
        if (moved || prevLevel == null || prevLevel != held.level() || !level.getBlockState(target).is(Blocks.LIGHT)) {
            // The old light is cleared in the dimension where it was placed, which can differ from
            // the player's current one.
            if (prev != null) {
                ServerLevel placedIn = level.getServer().getLevel(prev.dimension());
                if (placedIn != null) {
                    clear(placedIn, prev.pos());
                }
            }
            place(level, target, held.level());
            lit.put(id, GlobalPos.of(level.dimension(), target));
            litLevel.put(id, held.level());
        }
    }

    public void onLogout(ServerPlayer player) {
        if (player != null) removeLight(player.level().getServer(), player.getUUID());
    }

    /** Lit light blocks are dimension-bound, so a dimension change must clear them. */
    public void onChangeDimension(ServerPlayer player) {
        if (player != null) removeLight(player.level().getServer(), player.getUUID());
    }

    public void onRespawn(ServerPlayer player) {
        if (player != null) removeLight(player.level().getServer(), player.getUUID());
    }

    private void removeLight(MinecraftServer server, UUID id) {
        GlobalPos pos = lit.remove(id);
        litLevel.remove(id);
        if (pos == null) return;
        ServerLevel placedIn = server.getLevel(pos.dimension());
        if (placedIn != null) {
            clear(placedIn, pos.pos());
        }
    }

    private static Held heldLight(ServerPlayer player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        // The flashlight takes priority over any other light held and shines
        // along the look at full level.
        if (main.is(EclipseItems.FLASHLIGHT.get()) || off.is(EclipseItems.FLASHLIGHT.get())) {
            return new Held(FLASHLIGHT_LIGHT, true);
        }
        // The brighter of the two hands wins; an emission of 0, such as an ordinary block, counts
        // as holding no light.
        int emission = Math.max(emission(main), emission(off));
        return emission > 0 ? new Held(emission, false) : null;
    }

    private static int emission(ItemStack stack) {
        if (stack.getItem() instanceof BlockItem blockItem) {
            return blockItem.getBlock().defaultBlockState().getLightEmission();
        }
        return 0;
    }

    /** Held light sources light the player's head block, falling back to the feet and the block above them. */
    private BlockPos ambientPos(ServerLevel level, ServerPlayer player) {
        BlockPos eye = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());
        if (canLight(level, eye)) {
            return eye;
        }
        BlockPos feet = player.blockPosition();
        if (canLight(level, feet)) {
            return feet;
        }
        BlockPos above = feet.above();
        return canLight(level, above) ? above : null;
    }

    /**
     * Six blocks is the reach of the beam; a miss lights the far end of the ray.
     */
    private BlockPos pick(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 look = player.getViewVector(1.0F);
        Vec3 end = eye.add(look.x * 6.0D, look.y * 6.0D, look.z * 6.0D);
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
            ClipContext.Fluid.NONE, player));
        // Stepping back one unit along the look, which is a unit vector, puts the point in the air
        // block in front of the face instead of inside the solid block.
        Vec3 point = hit.getType() == HitResult.Type.BLOCK
            ? hit.getLocation().subtract(look.x, look.y, look.z) // just in front of the hit face
            : end;
        BlockPos pos = BlockPos.containing(point);
        if (canLight(level, pos)) {
            return pos;
        }
        // If the exact spot is taken, the six neighbours are tried in a fixed order: up, down,
        // north, south, east, west.
        for (BlockPos candidate : new BlockPos[] {
            pos.above(), pos.below(), pos.north(), pos.south(), pos.east(), pos.west()
        }) {
            if (canLight(level, candidate)) {
                return candidate;
            }
        }
        // Nowhere else: light the block above the player's feet.
        BlockPos own = player.blockPosition().above();
        return canLight(level, own) ? own : null;
    }

    /**
     * An existing light block counts as free, so the player's own light can be replaced where it
     * stands.
     */
    private static boolean canLight(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.isAir() || state.is(Blocks.LIGHT);
    }

    private static void place(ServerLevel level, BlockPos pos, int lightLevel) {
        // UPDATE_CLIENTS only is passed, so neighbours get no shape updates from the invisible
        // block.
        level.setBlock(pos, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, lightLevel), Block.UPDATE_CLIENTS);
    }

    private static void clear(ServerLevel level, BlockPos pos) {
        // Clearing checks the block first, so a real block that replaced the light is never
        // removed.
        if (level.getBlockState(pos).is(Blocks.LIGHT)) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}
