// Stand-in for Minecraft's client-side boss bar: its id, name and progress.
package net.minecraft.client.gui.components;

import java.util.UUID;
import net.minecraft.network.chat.Component;

/**
 * Progress is fixed here; the game's bar eases toward new values.
 */
public class LerpingBossEvent {
    private final UUID id;
    private final Component name;
    private final float progress;

    public LerpingBossEvent(UUID id, Component name, float progress) {
        this.id = id;
        this.name = name;
        this.progress = progress;
    }

    public UUID getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    public float getProgress() {
        return progress;
    }
}
