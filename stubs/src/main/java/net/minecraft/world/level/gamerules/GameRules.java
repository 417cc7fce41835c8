// Stand-in for Minecraft's game rules: each rule's value, its default until set.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", true);
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mob_griefing", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    public <T> T get(GameRule<T> rule) {
        @SuppressWarnings("unchecked") T v = (T) values.getOrDefault(rule, rule.defaultValue());
        return v;
    }

    public <T> void set(GameRule<T> rule, T value) {
        values.put(rule, value);
    }
}
