package com.solnolix.entity.doll;

import com.solnolix.registry.EclipseEntities;
import com.solnolix.registry.EclipseItems;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Throw the Doll away as an item and she lands, stands up as a doll entity again, and remembers it.
 *
 * <p>Held here: the thrown item, who threw it, and the tick it was thrown on.
 */
public final class DollThrowHandler {
    private static final int THROW_AGITATION = 120;
    private static final int MAX_FLIGHT_TICKS = 100;

    private static final String[] LINES = {
            "Why did you throw me?",
            "I didn't want to fall...",
            "You threw me. I remember.",
            "I'm still here."
    };

    /**
     * Keyed by the item entity's UUID and held only in memory, so tosses are forgotten on restart.
     */
    private final Map<UUID, Toss> inFlight = new HashMap<>();

    private record Toss(UUID thrower, ResourceKey<Level> dimension, long tossedAt) {}

    /** Called when an item is tossed; starts tracking it if it is a doll. */
    public void onToss(ItemEntity item, Player player) {
        Level level = item.level();
        if (level.isClientSide()) {
            return;
        }
        if (!item.getItem().is(EclipseItems.DOLL.get())) {
            return;
        }
        // A toss with no player keeps a null thrower; she is then bound only by the owner stored
        // on the item.
        inFlight.put(item.getUUID(),
                new Toss(player != null ? player.getUUID() : null, level.dimension(), level.getGameTime()));
    }

    public void onLevelTick(ServerLevel level) {
        if (inFlight.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Toss>> it = inFlight.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Toss> entry = it.next();
            Toss toss = entry.getValue();
            // Each level's tick handles only its own tosses, so an item that changes dimension is
            // never found and is dropped.
            if (!level.dimension().equals(toss.dimension())) {
                continue;
            }
            Entity e = level.getEntity(entry.getKey());
            // Removal through the iterator avoids a ConcurrentModificationException while the map
            // is being walked.
            if (!(e instanceof ItemEntity item) || !item.isAlive()
                    || !item.getItem().is(EclipseItems.DOLL.get())) {
                it.remove(); // despawned, picked up, or destroyed — the arc is over either way
                continue;
            }
            long flight = level.getGameTime() - toss.tossedAt();
            // She stands up when the item lands, enters water, or has been in flight 100 ticks (5
            // seconds), whichever comes first.
            if (!item.onGround() && !item.isInWater() && flight < MAX_FLIGHT_TICKS) {
                continue;
            }
            // The entry is removed before revive, so a failed spawn is never retried.
            it.remove();
            revive(level, item, toss);
        }
    }

    private static void revive(ServerLevel level, ItemEntity item, Toss toss) {
        UUID owner = DollItem.readOwner(item.getItem());
        ServerPlayer thrower = toss.thrower() != null
                ? level.getServer().getPlayerList().getPlayer(toss.thrower()) : null;
        // The stored owner outranks the thrower, as when placing by hand.
        UUID boundTo = owner != null ? owner : toss.thrower();
        // One doll per person: if hers already exists somewhere, the thrown item is simply lost.
        if (DollItem.dollAlreadyExists(level.getServer(), boundTo)) {
            // The duplicate item is discarded, so it cannot be picked up again.
            item.discard();
            return;
        }
        DollEntity doll = EclipseEntities.DOLL.get().create(level, EntitySpawnReason.EVENT);
        // If creating the entity fails, the item stays in the world and is no longer tracked.
        if (doll == null) {
            return;
        }
        doll.snapTo(item.getX(), item.getY(), item.getZ(),
                thrower != null ? thrower.getYRot() : 0.0F, 0);
        if (owner != null) {
            doll.setOwnerId(owner);
        } else if (thrower != null) {
            doll.setOwner(thrower);
        }
        // Throwing her away costs agitation and a memory only when the thrower is the one she is bound to.
        boolean byHerOwn = thrower != null && boundTo != null && boundTo.equals(thrower.getUUID());
        // When her own player throws her, agitation rises by 120 on top of what the item carried.
        doll.setAgitation(DollItem.readAgitation(item.getItem()) + (byHerOwn ? THROW_AGITATION : 0));
        DollItem.readFateInto(item.getItem(), doll);
        level.addFreshEntity(doll);
        if (byHerOwn) {
            doll.rememberEvent("thrown_away", "memory.solnolix.thrown_away", 1.5);
        }
        item.discard();

        level.playSound(null, doll.getX(), doll.getY(), doll.getZ(),
                SoundEvents.WOOL_FALL, SoundSource.NEUTRAL, 0.8F, 0.7F);
        if (thrower != null) {
            // Only her own player's throws get one of her lines; anyone else gets a neutral message.
            String line = byHerOwn ? LINES[thrower.getRandom().nextInt(LINES.length)] : null;
            thrower.sendSystemMessage(line != null
                    ? Component.literal(line).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC)
                    : Component.literal("It lands, and stands up, and does not look at you.")
                            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }

    /** Server stopped — no thrown item outlives the server. */
    public void onServerStopped(MinecraftServer server) {
        inFlight.clear();
    }
}
