package com.solnolix.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.solnolix.core.EclipseConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * The mod's key mappings.
 */
public final class EclipseKeys {

    /** The mod's key mapping category. */
    public static final KeyMapping.Category CATEGORY =
        new KeyMapping.Category(EclipseConstants.id("main"));

    /** Push-to-talk key, V by default. */
    public static final KeyMapping TALK = new KeyMapping(
        "key.solnolix.talk",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_V,
        CATEGORY
    );

    private EclipseKeys() {
    }

    /** Whether the talk key is held while no screen is open. */
    public static boolean talkHeld() {
        // The key is ignored while any screen is open, so typing V in chat does not start talking.
        return Minecraft.getInstance().screen == null && TALK.isDown();
    }
}
