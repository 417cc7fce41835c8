// Stand-in for Minecraft's server player.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelData;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private RespawnConfig respawnConfig;
    private int containerCounter;

    public ServerPlayer(ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** Opens the provider's menu for the player, closing the one open before; the client shows its screen. */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != null) doCloseContainer();
        containerCounter = containerCounter % 100 + 1;
        containerMenu = provider.createMenu(containerCounter, getInventory(), this);
        // Returns the id even when createMenu gave null; Minecraft returns empty then.
        return OptionalInt.of(containerCounter);
    }

    /** The open menu closes (its screen was closed): what it showed is no longer in use by the player. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        closeContainer();
    }

    /** Taken out of its level (logging out), the player closes what it has open. */
    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        if (containerMenu != null) doCloseContainer();
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) {
            System.out.println("[overlay] " + message.getString());
        } else {
            sendSystemMessage(message);
        }
    }

    /** Lying down in a bed makes it the player's respawn point, as the game does. */
    @Override
    public void startSleeping(BlockPos bed) {
        respawnConfig = new RespawnConfig(new LevelData.RespawnData(GlobalPos.of(level().dimension(), bed), getYRot(), 0.0f), false);
        super.startSleeping(bed);
    }

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    /** The game tells every player of this one's death, in the words of the blow that killed. */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Always broadcast; Minecraft broadcasts only while the showDeathMessages rule is on.
        level().getServer().getPlayerList().broadcastSystemMessage(source.getLocalizedDeathMessage(this), false);
    }

    /** A dead player drops what it carries and stands up again at its respawn point, healed. */
    @Override
    protected void tickDeath() {
        // Drops even with keepInventory on, unlike Minecraft.
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            drop(getInventory().removeItemNoUpdate(i), true);
        }
        ServerLevel target = null;
        BlockPos pos = null;
        if (respawnConfig != null) {
            target = level().getServer().getLevel(respawnConfig.respawnData().dimension());
            pos = respawnConfig.respawnData().pos();
        }
        if (target == null) {
            target = level().getServer().overworld();
            pos = target.getRespawnData().pos();
        }
        teleportTo(target, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, Set.of(), getYRot(), 0.0f, true);
        removeAllEffects();
        setHealth(getMaxHealth());
    }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }
}
