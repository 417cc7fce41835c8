package com.solnolix.client;

import com.solnolix.notebook.client.NotebookScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side entry point for the notebook screen.
 */
public final class NotebookClient {
	private NotebookClient() {}

	/** Opens the notebook screen for the given stack. */
	public static void open(ItemStack notebook) {
		// Must run on the client thread, since it replaces the current screen.
		Minecraft.getInstance().setScreen(new NotebookScreen(notebook));
	}
}
