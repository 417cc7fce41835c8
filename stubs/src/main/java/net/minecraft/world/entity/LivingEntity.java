// Stand-in for Minecraft's living entity.
package net.minecraft.world.entity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public boolean swinging;
    private int swingTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        setHealth(getMaxHealth());
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        // Only these three attributes are given, far fewer than Minecraft's living attributes.
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH, Attributes.MAX_HEALTH.value().getDefaultValue())
                .add(Attributes.MOVEMENT_SPEED, Attributes.MOVEMENT_SPEED.value().getDefaultValue())
                .add(Attributes.STEP_HEIGHT, Attributes.STEP_HEIGHT.value().getDefaultValue());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HEALTH_ID, 1.0f);
    }

    // ---- attributes ----

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        return instance != null ? instance.getValue() : attribute.value().getDefaultValue();
    }

    // ---- health ----

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.max(0.0f, Math.min(getMaxHealth(), health)));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0f;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0f;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // No armour, effects or invulnerability window between hits apply here; each hit above
        // zero lowers health by its full amount.
        if (isInvulnerableTo(level, source) || isDeadOrDying() || amount <= 0.0f) {
            return false;
        }
        setHealth(getHealth() - amount);
        hurtTime = 10;
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        // Only the onDeath callback runs here, with no drops, experience or death messages as in
        // Minecraft.
        onDeath.accept(this, source);
    }

    /** The loader's part, set by the launcher: told of each death and the blow that caused it. */
    public static java.util.function.BiConsumer<LivingEntity, DamageSource> onDeath = (entity, source) -> { };

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) {
        // An equal or stronger effect replaces the old one outright and a weaker one is refused,
        // where Minecraft merges the two.
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null && old.getAmplifier() > effect.getAmplifier()) {
            return false;
        }
        activeEffects.put(effect.getEffect(), effect);
        // Effects on a player are printed as sounds are, by the server.
        if (this instanceof net.minecraft.world.entity.player.Player p && !level().isClientSide()) {
            System.out.println("[effect] " + effect + " on " + p.getName().getString());
        }
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    // ---- rotation and hands ----

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingTime = 0;
    }

    /** How far through its arm swing (0..1) the entity is, 0 when not swinging. */
    public float getAttackAnim(float partialTick) {
        return swinging ? Math.min(1.0F, (swingTime + partialTick) / 6.0F) : 0.0F;
    }

    // ---- sight ----

    /** True when no solid block lies on the straight line between the two eyes (checked every quarter block). */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        double length = Math.sqrt(from.distanceToSqr(to));
        if (length > 128.0) {
            return false;
        }
        int steps = (int) Math.ceil(length * 4.0);
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            BlockPos pos = BlockPos.containing(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t,
                    from.z + (to.z - from.z) * t);
            // Any non-air block blocks sight here, even one without collision, unlike Minecraft,
            // which only stops at collision shapes.
            if (!level().getBlockState(pos).isAir()) {
                return false;
            }
        }
        return true;
    }

    // ---- size ----

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions();
    }

    @Override
    public boolean isPushable() {
        return isAlive();
    }

    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    // ---- life ----

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        tickEffects();
        if (isDeadOrDying()) {
            tickDeath();
            return;
        }
        aiStep();
    }

    private void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().tick()) {
                it.remove();
            }
        }
    }

    protected void tickDeath() {
        // Removed on the first dying tick, where Minecraft waits twenty ticks for the death
        // animation.
        remove(RemovalReason.KILLED);
    }

    public void removeAllEffects() {
        activeEffects.clear();
    }

    protected void aiStep() {
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putFloat("Health", getHealth());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setHealth(input.getFloatOr("Health", getMaxHealth()));
    }
}
