package com.solnolix.entity.doll;

import com.solnolix.registry.EclipseEntities;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The Doll as an item. Using it on a surface places her.
 *
 * <p>Her bound owner, her agitation and her rolled fate travel with the item in its custom data, so an
 * unplaced doll remembers who she belongs to and how far along she is. When she is unbound, the player
 * who places her claims her.
 */
public class DollItem extends Item {
    private static final String OWNER_KEY = "Owner";
    private static final String AGIT_KEY = "Agit";

    public DollItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // Only the server places her; the client reports success so the hand swings without
        // spawning a copy.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // She stands in the block next to the clicked face, not inside the clicked block.
        BlockPos placePos = context.getClickedPos().relative(context.getClickedFace());

        UUID owner = readOwner(context.getItemInHand());
        // A doll that has not been claimed binds to whoever places her.
        UUID boundTo = owner != null ? owner
                : (context.getPlayer() != null ? context.getPlayer().getUUID() : null);

        // One doll per person: if hers already exists somewhere, the item is used up without placing
        // a second copy.
        MinecraftServer server = level.getServer();
        // A null boundTo (no owner stored and no player) never counts as a duplicate, so an
        // unbound doll placed without a player always spawns.
        if (server != null && dollAlreadyExists(server, boundTo)) {
            // The item is still spent here, so the duplicate rule also removes extra copies held
            // by others.
            context.getItemInHand().shrink(1);
            level.playSound(null, placePos, SoundEvents.WOOL_FALL, SoundSource.NEUTRAL, 0.6F, 0.7F);
            if (context.getPlayer() != null) {
                context.getPlayer().sendSystemMessage(
                        Component.literal("Empty cloth. She is already somewhere, being herself.")
                                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            }
            return InteractionResult.CONSUME;
        }

        // A null entity fails the use and leaves the stack untouched.
        DollEntity doll = EclipseEntities.DOLL.get().create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (doll == null) {
            return InteractionResult.FAIL;
        }
        // The half-block offsets centre her on the block; Y is the floor of the placement block.
        doll.snapTo(placePos.getX() + 0.5, placePos.getY(), placePos.getZ() + 0.5,
                context.getRotation(), 0);

        // An owner stored on the item outranks the placing player; only an unbound doll is claimed
        // by the placer.
        if (owner != null) {
            doll.setOwnerId(owner);
        } else if (context.getPlayer() != null) {
            doll.setOwner(context.getPlayer());
        }
        doll.setAgitation(readAgitation(context.getItemInHand()));
        // Fate is restored after agitation and before the entity joins the world, so she never
        // ticks with a freshly rolled fate.
        readFateInto(context.getItemInHand(), doll);
        level.addFreshEntity(doll);

        // The item shrinks only after a successful spawn; the FAIL path above keeps it.
        context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.solnolix.doll.tip")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    // --- custom data ------------------------------------------------------------------------

    static void writeState(ItemStack stack, UUID owner, int agitation) {
        // Default fate: no monster night, zero delay, and -1 for FateDay, the same defaults
        // readFateInto uses when keys are missing.
        writeState(stack, owner, agitation, false, 0, -1L);
    }

    /**
     * Write the doll's bound owner, agitation and its rolled fate into the item's custom data, so a doll
     * that is picked up keeps the same fate when she is placed again.
     */
    static void writeState(ItemStack stack, UUID owner, int agitation, boolean monsterTonight,
            int nightDelay, long fateDay) {
        // A new tag replaces the whole custom data, so any other keys already on the stack are
        // dropped.
        CompoundTag tag = new CompoundTag();
        // A null owner or agitation of zero or less is not written, and reads back as null and 0.
        if (owner != null) {
            tag.store(OWNER_KEY, UUIDUtil.CODEC, owner);
        }
        if (agitation > 0) {
            tag.putInt(AGIT_KEY, agitation);
        }
        // The fate keys are always written, even when they hold the defaults.
        tag.putBoolean("MonsterTonight", monsterTonight);
        tag.putInt("NightDelay", nightDelay);
        tag.putLong("FateDay", fateDay);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Read a doll's rolled fate out of its item data and restore it into a freshly spawned doll, so
     * picking her up and putting her back does not re-roll it.
     */
    static void readFateInto(ItemStack stack, DollEntity doll) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return;
        }
        // copyTag returns a copy, so reading never changes the stack's data.
        CompoundTag tag = data.copyTag();
        // Missing keys fall back to false, 0 and -1L, matching the values the short writeState
        // stores.
        doll.restoreFate(tag.getBooleanOr("MonsterTonight", false),
                tag.getIntOr("NightDelay", 0), tag.getLongOr("FateDay", -1L));
    }

    /** The bound owner stored in this doll item, if any. */
    public static UUID readOwner(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        CompoundTag tag = data.copyTag();
        // An absent or undecodable owner entry reads as null, which callers treat as unbound.
        return tag.read(OWNER_KEY, UUIDUtil.CODEC).orElse(null);
    }

    /** The agitation stored in this doll item (0 if none). */
    public static int readAgitation(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return 0;
        }
        return data.copyTag().getIntOr(AGIT_KEY, 0);
    }

    /**
     * Whether a living, non-apparition doll entity bound to this person already exists in any loaded
     * level. Dolls in item form are not counted here.
     */
    static boolean dollAlreadyExists(MinecraftServer server, UUID owner) {
        // With no owner there is nothing to match, so unbound dolls never block each other.
        if (owner == null) {
            return false;
        }
        // Only levels the server has loaded are searched; entities in unloaded chunks are not
        // seen.
        for (ServerLevel other : server.getAllLevels()) {
            // Dead dolls and apparitions are left out, so neither stops a real doll being placed.
            boolean found = !other.getEntities(EclipseEntities.DOLL.get(),
                    d -> d.isAlive() && !d.isApparition()
                            && owner.equals(d.getOwnerId())).isEmpty();
            if (found) {
                return true;
            }
        }
        return false;
    }
}
