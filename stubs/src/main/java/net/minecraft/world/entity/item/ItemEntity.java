// Stand-in for Minecraft's dropped item: picked up by a touching player after its delay, gone after five minutes.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;

import net.minecraft.world.phys.Vec3;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Never merges with nearby matching stacks or takes damage, unlike Minecraft's item entity.
 */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int UNLIMITED_AGE = -32768;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    public void setUnlimitedLifetime() {
        age = UNLIMITED_AGE;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            return;
        }
        if (!onGround()) {
            // A thrown or dropped item falls until it lands on a block.
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(motion.x * 0.98, motion.y - 0.04, motion.z * 0.98);
            double nx = getX() + getDeltaMovement().x, ny = getY() + getDeltaMovement().y, nz = getZ() + getDeltaMovement().z;
            BlockPos at = BlockPos.containing(nx, ny, nz);
            if (level().getBlockState(at).isAir()) {
                setPos(nx, ny, nz);
            } else {
                // Snaps onto the top of the block it hit, with no side collision, where Minecraft
                // collides fully.
                setPos(nx, at.getY() + 1.0, nz);
                setDeltaMovement(Vec3.ZERO);
            }
        }
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        if (age != UNLIMITED_AGE && ++age >= LIFETIME || item.isEmpty()) {
            discard();
        }
    }

    /**
     * Ignores the owner or thrower limit on pickup that Minecraft's item entity checks.
     */
    public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay > 0 || isRemoved()) {
            return;
        }
        player.getInventory().add(item);
        if (item.isEmpty()) {
            discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.store("Item", ItemStack.OPTIONAL_CODEC, item.copy());
        output.putInt("Age", age);
        output.putInt("PickupDelay", pickupDelay);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        item = input.read("Item", ItemStack.OPTIONAL_CODEC).map(ItemStack::copy).orElse(ItemStack.EMPTY);
        age = input.getIntOr("Age", 0);
        pickupDelay = input.getIntOr("PickupDelay", 0);
    }
}
