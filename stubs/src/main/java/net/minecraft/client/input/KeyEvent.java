// Stand-in for Minecraft's key event: a GLFW key code, its scancode and the held modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    @Override
    public int input() {
        return key;
    }
}
