// Stand-in for Minecraft's formatted text run (one wrapped line of text).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /**
     * Plain text; Minecraft's yields styled code points to a sink instead.
     */
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
