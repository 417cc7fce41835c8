// Stand-in for Fabric API's client command source: what a client command says goes to the player's chat.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.network.chat.Component;

public class FabricClientCommandSource {
    public void sendFeedback(Component message) {
        // Printed to standard output, where Fabric API shows it in the player's chat.
        System.out.println("[chat] " + message.getString());
    }

    public void sendError(Component message) {
        System.out.println("[chat] " + message.getString());
    }
}
