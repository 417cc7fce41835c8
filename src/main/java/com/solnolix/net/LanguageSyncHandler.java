package com.solnolix.net;

import com.solnolix.core.event.EclipseEvents;
import com.solnolix.net.packet.LanguageSyncPacket;
import com.solnolix.persistence.LanguageData;

import net.minecraft.server.level.ServerPlayer;

/**
 * Pushes {@code LanguageSyncPacket} to a player on login, and broadcasts it to
 * every player whenever a player's LanguageData changes.
 */
public final class LanguageSyncHandler {

    private LanguageSyncHandler() {}

    public static void onLogin(ServerPlayer player) {
        LanguageData data = LanguageData.get(player);
        // The login sync carries only this player's own language record.
        EclipseNetwork.toClient(player, LanguageSyncPacket.of(data));
    }

    public static void onLanguageChanged(EclipseEvents.LanguageChanged event) {
        ServerPlayer player = event.player();
        // The changed player's data goes to everyone, not just that player, so all clients mirror
        // the same wordbook.
        EclipseNetwork.toAll(player.level().getServer(), LanguageSyncPacket.of(event.data()));
    }
}
