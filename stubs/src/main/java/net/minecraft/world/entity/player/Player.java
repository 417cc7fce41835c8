// Stand-in for Minecraft's player.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity implements ContainerUser {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private BlockPos sleepingPos;
    /** The menu open (a chest's, a barrel's), or null: the game's player then has its inventory's. */
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        setUUID(uuid);
        this.name = name;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public void sendSystemMessage(Component message) {
        // Prints to standard output instead of sending the message to the player's chat as
        // Minecraft does.
        System.out.println("[chat] " + message.getString());
    }

    // ---- items ----

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }

    public ItemStack getOffhandItem() {
        return inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    /** Only the server's player opens menus. */
    public OptionalInt openMenu(MenuProvider menu) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        // Sets null; Minecraft sets the player's own inventory menu instead.
        containerMenu = null;
    }

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    /** Throws the stack from the player's eyes, the way it looks: a pick-up delay of two seconds. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack.copy());
        item.setPickUpDelay(40);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        level().addFreshEntity(item);
        return item;
    }

    // ---- state ----

    /** The stand-in plays in survival mode only. */
    public boolean isCreative() {
        return false;
    }

    /**
     * Always false here; in Minecraft it follows the player's game mode.
     */
    public boolean isSpectator() {
        return false;
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public void startSleeping(BlockPos bed) {
        sleepingPos = bed;
        teleportTo(bed.getX() + 0.5, bed.getY() + 0.6, bed.getZ() + 0.5);
    }

    public void stopSleeping() {
        sleepingPos = null;
    }

    @Override
    public Vec3 getKnownMovement() {
        return new Vec3(getX() - xo, getY() - yo, getZ() - zo);
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.PLAYERS;
    }

    // ---- life ----

    @Override
    protected void aiStep() {
        super.aiStep();
        cooldowns.tick();
        if (level() instanceof ServerLevel serverLevel) {
            inventory.tick(serverLevel);
            // Items within one block on every axis are touched; Minecraft widens the box by only
            // half a block up and down.
            for (ItemEntity item : serverLevel.getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0),
                    ItemEntity::isAlive)) {
                item.playerTouch(this);
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the inventory is saved; Minecraft also saves the ender chest contents and more.
        inventory.save(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        inventory.load(input);
    }

    public enum BedSleepingProblem {
        NOT_POSSIBLE_NOW,
        NOT_SAFE
    }
}
