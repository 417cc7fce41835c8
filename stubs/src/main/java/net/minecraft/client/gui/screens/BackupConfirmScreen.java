// Stand-in for Minecraft's "back up the world first?" screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class BackupConfirmScreen extends Screen {
    public BackupConfirmScreen(Component title) {
        super(title);
    }
}
