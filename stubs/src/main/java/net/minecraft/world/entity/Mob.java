// Stand-in for Minecraft's mob.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Runs the target and goal selectors, navigation and look control each server tick, but has no
 * sensing, move or jump control as Minecraft's mob does.
 */
public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected final PathNavigation navigation;
    private final LookControl lookControl;
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean leashed;
    private int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        this.lookControl = new LookControl(this);
        if (!level.isClientSide()) {
            registerGoals();
        }
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public int getMaxHeadXRot() {
        return 40;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    /**
     * Stored only: nothing here reads it, while Minecraft's path finding weighs these costs.
     */
    public void setPathfindingMalus(PathType type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean requiresCustomPersistence() {
        return false;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    /** Leads are not simulated: only a saved "Leashed" flag says so. */
    public boolean isLeashed() {
        return leashed;
    }

    public Optional<ResourceKey<LootTable>> getLootTable() {
        Identifier id = getType().key().identifier();
        return Optional.of(ResourceKey.create(Registries.LOOT_TABLE,
                Identifier.fromNamespaceAndPath(id.getNamespace(), "entities/" + id.getPath())));
    }

    // ---- interaction ----

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Goes straight to mobInteract, skipping the lead, name tag and spawn egg handling that
        // Minecraft's mob does first.
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // ---- sounds ----

    protected SoundEvent getAmbientSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0f;
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && !level().isClientSide() && getRandom().nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -80;
            SoundEvent sound = getAmbientSound();
            if (sound != null) {
                // Plays at a fixed pitch of 1, where Minecraft varies the voice pitch at random.
                playSound(sound, getSoundVolume(), 1.0f);
            }
        }
    }

    // ---- AI ----

    @Override
    protected void aiStep() {
        super.aiStep();
        if (noAi || level().isClientSide()) {
            return;
        }
        targetSelector.tick();
        goalSelector.tick();
        if (!isImmobile()) {
            navigation.tick();
        }
        lookControl.tick();
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        output.putBoolean("NoAI", noAi);
        output.putBoolean("Leashed", leashed);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        noAi = input.getBooleanOr("NoAI", false);
        leashed = input.getBooleanOr("Leashed", false);
    }
}
