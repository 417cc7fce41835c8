/*
 * Registers the three Eclipse payload types with the platform layer, noting each id in a shared
 * list, and wraps every send in a reachability check. Client sends pass through canReach, toAll
 * runs each online player through that same check, and toServer asks the platform whether the
 * server accepts the type. declared() reports only what the latest register() recorded.
 */
package com.solnolix.net;

import com.solnolix.core.EclipseConstants;
import com.solnolix.net.packet.HeardSpeechPacket;
import com.solnolix.net.packet.LanguageSyncPacket;
import com.solnolix.net.packet.RelationshipSyncPacket;
import com.solnolix.platform.EclipsePlatform;
import com.solnolix.util.EclipseLog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** One registry for every Eclipse payload. */
public final class EclipseNetwork {
    public static final String PROTOCOL_VERSION = "1";

    private static final List<String> DECLARED = new ArrayList<>();

    private EclipseNetwork() {}

    public static void register() {
        EclipsePlatform platform = EclipsePlatform.get();
        // Clearing first means a repeated register() rebuilds the list instead of appending
        // duplicate ids.
        DECLARED.clear();

        platform.registerClientbound(RelationshipSyncPacket.TYPE, RelationshipSyncPacket.STREAM_CODEC,
                RelationshipSyncPacket::handle);
        DECLARED.add(RelationshipSyncPacket.TYPE.id().toString());

        // HeardSpeechPacket is the only serverbound registration; the other two travel to clients.
        platform.registerServerbound(HeardSpeechPacket.TYPE, HeardSpeechPacket.STREAM_CODEC,
                HeardSpeechPacket::handle);
        DECLARED.add(HeardSpeechPacket.TYPE.id().toString());

        platform.registerClientbound(LanguageSyncPacket.TYPE, LanguageSyncPacket.STREAM_CODEC,
                LanguageSyncPacket::handle);
        DECLARED.add(LanguageSyncPacket.TYPE.id().toString());

        EclipseLog.debug("[{}] Network payloads registered (protocol {}).",
                EclipseConstants.NAME, PROTOCOL_VERSION);
    }

    /** Payload ids declared by the last {@link #register()}. */
    public static List<String> declared() {
        // Hands out an unmodifiable snapshot, so callers cannot alter DECLARED and a later
        // register() leaves earlier copies unchanged.
        return List.copyOf(DECLARED);
    }

    /** Sends to a player only if they can actually receive it. */
    public static void toClient(ServerPlayer player, RelationshipSyncPacket payload) {
        if (!canReach(player, RelationshipSyncPacket.TYPE)) return;
        EclipsePlatform.get().sendToPlayer(player, payload);
    }

    public static void toClient(ServerPlayer player, LanguageSyncPacket payload) {
        if (!canReach(player, LanguageSyncPacket.TYPE)) return;
        EclipsePlatform.get().sendToPlayer(player, payload);
    }

    public static void toAll(MinecraftServer server, LanguageSyncPacket payload) {
        // With no server there are no players, so nothing is sent.
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Goes through toClient so each player gets the per-player check rather than a blind
            // broadcast.
            toClient(player, payload);
        }
    }

    public static void toServer(HeardSpeechPacket payload) {
        if (!EclipsePlatform.get().canSendToServer(HeardSpeechPacket.TYPE)) return;
        EclipsePlatform.get().sendToServer(payload);
    }

    private static boolean canReach(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // Short-circuits so the platform's canSend is asked only once the player has a connection.
        return player.connection != null && EclipsePlatform.get().canSend(player, type);
    }
}
