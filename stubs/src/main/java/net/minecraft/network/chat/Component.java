// Stand-in for Minecraft's chat text.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text: own text (translated, arguments filled in), then the appended parts. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
