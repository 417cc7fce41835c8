// Stand-in for Minecraft's "this world uses experimental features" screen.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ConfirmExperimentalFeaturesScreen extends Screen {
    public ConfirmExperimentalFeaturesScreen(Component title) {
        super(title);
    }
}
