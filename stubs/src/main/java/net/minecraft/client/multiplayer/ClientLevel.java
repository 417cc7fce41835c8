// Stand-in for Minecraft's client level: the client's copy of a dimension, its entities mirrored from the server.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private long gameTime;
    private long overworldClockTime;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, true);
    }

    /** Takes the server's clocks, as a time update from the server would (the launcher sends one every tick). */
    public void setTimeFromServer(long gameTime, long overworldClockTime) {
        this.gameTime = gameTime;
        this.overworldClockTime = overworldClockTime;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public long getOverworldClockTime() {
        return overworldClockTime;
    }

    /** One client tick: the entities tick (the clocks are the server's, see {@link #setTimeFromServer}). */
    public void tick() {
        tickEntities();
    }

    /** Adds an entity the server sent; an entity with the same UUID is replaced. */
    public void addEntity(Entity entity) {
        // Matched by UUID here; the game's client level replaces by the entity's network id.
        Entity old = getEntity(entity.getUUID());
        if (old != null && old != entity) old.remove(Entity.RemovalReason.DISCARDED);
        addFreshEntity(entity);
    }

    /** Removes the entity with this UUID, as the server's removal of it would. */
    public void removeEntity(UUID uuid, Entity.RemovalReason reason) {
        Entity entity = getEntity(uuid);
        if (entity != null) entity.remove(reason);
    }

    @Override
    public List<Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof Player p && !p.isRemoved()) out.add(p);
        }
        return out;
    }

    /** The stand-in has no weather, so no thunder. */
    public float getThunderLevel(float partialTick) {
        return isThundering() ? 1.0F : 0.0F;
    }

    /** Sounds are printed, not played. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
        System.out.println("[sound] " + sound.location() + " at " + format(x, y, z));
    }
}
