// Stand-in for Minecraft's menu: what a player has open, by the id its screen on the client shares.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractContainerMenu {
    public final int containerId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    /** The menu closes for the player. */
    public void removed(Player player) {
    }
}
