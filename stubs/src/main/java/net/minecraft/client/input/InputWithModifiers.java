// Stand-in for Minecraft's input with modifier keys (a key or button code plus the held modifiers).
package net.minecraft.client.input;

public interface InputWithModifiers {
    int input();

    int modifiers();
}
