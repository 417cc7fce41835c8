package com.solnolix.persistence;

import com.mojang.serialization.Codec;
import com.solnolix.core.EclipseConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Top-level Eclipse world save, built on the vanilla {@link SavedData} mechanism.
 *
 * <p>Per-player state is keyed by player UUID and stored as a list under {@code players}.
 */
public final class EclipseSavedData extends SavedData {

    private static final String DATA_NAME = "solnolix_world";

    // The codec round-trips through the NBT save/load methods.
    public static final Codec<EclipseSavedData> CODEC =
            CompoundTag.CODEC.xmap(EclipseSavedData::load, EclipseSavedData::save);

    public static final SavedDataType<EclipseSavedData> TYPE = EclipseSavedDataTypes.of(
            Identifier.fromNamespaceAndPath(EclipseConstants.MODID, DATA_NAME),
            EclipseSavedData::new,
            EclipseSavedData.CODEC
    );

    private final Map<UUID, PlayerEclipseState> states = new HashMap<>();

    /** One Eclipse save per world, anchored to the overworld's data storage. Upgrades
     *  any flat file a 1.21.1 install left behind. */
    public static EclipseSavedData get(MinecraftServer server) {
        // The legacy loader is the same load used by the codec, since the old flat file held the
        // same compound.
        return LegacySavedData.computeIfAbsent(server, TYPE, EclipseSavedData::load);
    }

    /** Convenience for server-side code that already holds a player. */
    public static EclipseSavedData get(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            // The exception names the player so the failing call can be traced.
            throw new IllegalStateException("Requested Eclipse data for a player with no server: "
                    + player.getName().getString());
        }
        return get(server);
    }

    public PlayerEclipseState state(UUID playerId) {
        // A player never seen before gets a new state, which is kept and will be saved from then
        // on.
        return states.computeIfAbsent(playerId, PlayerEclipseState::new);
    }

    public PlayerEclipseState state(ServerPlayer player) {
        return state(player.getUUID());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        // Order in the list follows HashMap order and carries no meaning; load keys each entry by
        // its own playerId.
        for (PlayerEclipseState st : states.values()) {
            list.add(st.save());
        }
        tag.put("players", list);
        return tag;
    }

    public static EclipseSavedData load(CompoundTag tag) {
        EclipseSavedData data = new EclipseSavedData();
        ListTag list = tag.getListOrEmpty("players");
        for (int i = 0; i < list.size(); i++) {
            PlayerEclipseState st = PlayerEclipseState.load(list.getCompoundOrEmpty(i));
            // If two entries share an id, the later one wins.
            data.states.put(st.playerId(), st);
        }
        return data;
    }
}
