// Stand-in for Minecraft's client player: the player as the client sees it, in the client level.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    @Override
    public ClientLevel level() {
        return (ClientLevel) super.level();
    }

    /** Closes the open menu here, and on the server as the game's close packet tells it, then its screen. */
    @Override
    public void closeContainer() {
        ServerPlayer player = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayer(getUUID());
        if (player != null && player.containerMenu != null) player.doCloseContainer();
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }

    public void sendOverlayMessage(Component message) {
        // Printed only; the game shows it above the hotbar.
        System.out.println("[overlay] " + message.getString());
    }
}
