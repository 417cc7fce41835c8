// Stand-in for Minecraft's entity.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.impl.attachment.AttachmentRegistryImpl;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;

public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    private static final java.util.concurrent.atomic.AtomicInteger ENTITY_COUNTER = new java.util.concurrent.atomic.AtomicInteger();
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private EntityDimensions dimensions;
    private RemovalReason removalReason;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean silent;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private Component customName;
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private double walkDistance;
    public int tickCount;
    public double fallDistance;
    public boolean needsSync;
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public EntityType<?> getType() {
        return type;
    }

    /** The name of its type, entity.NAMESPACE.PATH in the language files. */
    public Component getName() {
        // Always the type's name here, even with a custom name, unlike Minecraft, which returns
        // the custom name when one is set.
        return Component.translatable("entity." + type.key().identifier().getNamespace() + "." + type.key().identifier().getPath());
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** The entity's number within this process, given in creation order. */
    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public RandomSource getRandom() {
        // The level's random source, shared by all its entities, where Minecraft gives each entity
        // a random source of its own.
        return level.getRandom();
    }

    // ---- position and rotation ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return ChunkPos.containing(blockPosition());
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        teleportTo(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = this.yRot;
        this.xRotO = this.xRot;
    }

    /** Moves the entity, into the given level if it is another one; a relative part adds to the current value. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yRot, float xRot, boolean setCamera) {
        if (level != this.level) {
            level.addFreshEntity(this);
        }
        snapTo(relatives.contains(Relative.X) ? this.x + x : x, relatives.contains(Relative.Y) ? this.y + y : y,
                relatives.contains(Relative.Z) ? this.z + z : z,
                relatives.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot,
                relatives.contains(Relative.X_ROT) ? this.xRot + xRot : xRot);
        return true;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.max(-90.0f, Math.min(90.0f, xRot));
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        needsSync = true;
    }

    public Vec3 getKnownMovement() {
        return deltaMovement;
    }

    public Vec3 getViewVector(float partialTicks) {
        // The partial tick is ignored here, so the vector always comes from the current rotation
        // rather than one blended with the previous tick's.
        double pitch = xRot * Math.PI / 180.0;
        double yaw = -yRot * Math.PI / 180.0;
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0f);
    }

    public double getEyeY() {
        return y + dimensions.eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 getEyePosition(float partialTicks) {
        // The partial tick is ignored here, unlike Minecraft, which blends the old and new
        // positions.
        return getEyePosition();
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // ---- size ----

    public Pose getPose() {
        // Always standing in this stub, unlike Minecraft, which reads the pose from synched data.
        return Pose.STANDING;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(getPose());
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public AABB getBoundingBox() {
        double half = dimensions.width() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + dimensions.height(), z + half);
    }

    // ---- state ----

    public boolean onGround() {
        // Worked out from the block just under the feet each time, where Minecraft keeps a flag
        // set by collision during movement.
        return !level.getBlockState(BlockPos.containing(x, y - 0.01, z)).isAir();
    }

    public boolean isInWater() {
        // Only the fluid in the block at the feet counts here, not the whole bounding box as in
        // Minecraft.
        return level.getFluidState(blockPosition()).is(FluidTags.WATER);
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean hasCustomName() {
        // Nothing in this stub assigns customName, so this is always false.
        return customName != null;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSprinting() {
        // Nothing in this stub sets sprinting, so this is always false, unlike Minecraft, which
        // reads it from synched flags.
        return sprinting;
    }

    /** Riding is not simulated. */
    public boolean isPassenger() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** Fabric's attachment on this entity, made by the type's initializer the first time it is asked for. */
    @SuppressWarnings("unchecked")
    public <A> A getAttachedOrCreate(AttachmentType<A> type) {
        if (type.initializer() == null) throw new IllegalArgumentException(type + " has no initializer");
        return (A) attachments.computeIfAbsent(type, t -> type.initializer().get());
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    // ---- life ----

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        if (tickCount > 0 && onGround()) {
            walkDistance += Math.sqrt((x - xo) * (x - xo) + (z - zo) * (z - zo));
            if (walkDistance >= 1.0) {
                walkDistance = 0.0;
                BlockPos below = BlockPos.containing(x, y - 0.2, z);
                playStepSound(below, level.getBlockState(below));
            }
        }
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        if (y < level.getMinY() - 64) {
            onBelowWorld();
        }
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent) {
            level.playSound(null, x, y, z, sound, getSoundSource(), volume, pitch);
        }
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    protected void onBelowWorld() {
        discard();
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean hurt(DamageSource source, float amount) {
        return level instanceof ServerLevel serverLevel && hurtServer(serverLevel, source, amount);
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // The source is ignored here, so an invulnerable entity resists all damage, unlike
        // Minecraft, where creative players and sources that bypass invulnerability still get
        // through.
        return isRemoved() || invulnerable;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
    }

    // ---- saving ----

    public void saveWithoutId(ValueOutput output) {
        output.store("UUID", UUIDUtil.CODEC, uuid);
        // Position and rotation go under X, Y, Z, YRot and XRot, unlike Minecraft's Pos and
        // Rotation lists, so load here reads only this layout.
        output.putDouble("X", x);
        output.putDouble("Y", y);
        output.putDouble("Z", z);
        output.putFloat("YRot", yRot);
        output.putFloat("XRot", xRot);
        output.putBoolean("Invulnerable", invulnerable);
        output.putBoolean("NoGravity", noGravity);
        output.putBoolean("Silent", silent);
        if (persistentData != null) {
            output.store("NeoForgeData", CompoundTag.CODEC, persistentData.copy());
        }
        AttachmentRegistryImpl.save(attachments, output);
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        input.read("UUID", UUIDUtil.CODEC).ifPresent(id -> uuid = id);
        snapTo(input.getDoubleOr("X", 0.0), input.getDoubleOr("Y", 0.0), input.getDoubleOr("Z", 0.0),
                input.getFloatOr("YRot", 0.0f), input.getFloatOr("XRot", 0.0f));
        invulnerable = input.getBooleanOr("Invulnerable", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        silent = input.getBooleanOr("Silent", false);
        persistentData = input.read("NeoForgeData", CompoundTag.CODEC).map(CompoundTag::copy).orElse(null);
        AttachmentRegistryImpl.load(input, attachments);
        readAdditionalSaveData(input);
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s['%s', x=%.2f, y=%.2f, z=%.2f]", getClass().getSimpleName(), type, x, y, z);
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED
    }
}
