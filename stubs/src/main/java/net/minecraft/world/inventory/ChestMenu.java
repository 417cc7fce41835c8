// Stand-in for Minecraft's chest menu: a chest's or barrel's slots open to a player, the container in use until it closes.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    private ChestMenu(int containerId, Inventory playerInventory, Container container) {
        super(containerId);
        this.container = container;
        container.startOpen(playerInventory.player);
    }

    public static ChestMenu threeRows(int containerId, Inventory playerInventory, Container container) {
        // Skips Minecraft's check, which throws below 27 slots.
        return new ChestMenu(containerId, playerInventory, container);
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
