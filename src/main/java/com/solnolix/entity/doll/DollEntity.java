package com.solnolix.entity.doll;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.solnolix.core.EclipseConfig;
import com.solnolix.core.EclipseConstants;
import com.solnolix.memory.MemoryCategory;
import com.solnolix.memory.MemoryManager;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.registry.EclipseItems;
import com.solnolix.registry.EclipseSounds;
import com.solnolix.relationship.RelationshipPillar;
import com.solnolix.relationship.RelationshipStage;
import com.solnolix.world.ConfrontationDirector;
import com.solnolix.world.EclipseEnding;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Doll. By day a small doll that follows her owner, waits where she is told and runs
 * errands; on a monster night she turns (classic monster or skinwalker form) and hunts her
 * owner until morning, when she walks away.
 */
public class DollEntity extends PathfinderMob implements GeoEntity {

    // ---- GeckoLib ------------------------------------------------------

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation ANIM_IDLE = RawAnimation.begin().thenLoop("animation.monster.idle");
    private static final RawAnimation ANIM_WALK = RawAnimation.begin().thenLoop("animation.monster.walk");
    private static final RawAnimation ANIM_ATTACK = RawAnimation.begin().thenPlay("animation.monster.attack");
    private static final RawAnimation ANIM_SCREAM = RawAnimation.begin().thenPlay("animation.monster.scream");
    private static final RawAnimation ANIM_SMASH = RawAnimation.begin().thenPlay("animation.monster.smash");
    /** Crawling loop, used while she is in crawling mode. */
    private static final RawAnimation ANIM_CRAWL = RawAnimation.begin().thenLoop("animation.monster.crawl");

    // Skinwalker animation set, played when she turned in skinwalker form.
    private static final RawAnimation ANIM_SW_IDLE = RawAnimation.begin().thenLoop("animation.skinwalker.idle");
    private static final RawAnimation ANIM_SW_WALK = RawAnimation.begin().thenLoop("animation.skinwalker.walk");
    /** Played while she is holding still. */
    private static final RawAnimation ANIM_SW_STILL = RawAnimation.begin().thenLoop("animation.skinwalker.still");
    /** Crawling loop for the skinwalker form. */
    private static final RawAnimation ANIM_SW_CRAWL = RawAnimation.begin().thenLoop("animation.skinwalker.crawl");
    private static final RawAnimation ANIM_SW_ATTACK = RawAnimation.begin().thenPlay("animation.skinwalker.attack");
    private static final RawAnimation ANIM_SW_SCREAM = RawAnimation.begin().thenPlay("animation.skinwalker.scream");
    /** Block-smash one-shot for the skinwalker form. */
    private static final RawAnimation ANIM_SW_SMASH = RawAnimation.begin().thenPlay("animation.skinwalker.smash");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("base", 4, state -> {
                    if (getDistortionTier() < 3) {
                        return PlayState.STOP; // below tier 3 no monster animation runs
                    }
                    // the skinwalker form has its own animation set
                    if (isSkinwalker()) {
                        if (isCrawlingMode()) {
                            return state.setAndContinue(ANIM_SW_CRAWL);
                        }
                        if (isHoldingStill()) {
                            return state.setAndContinue(ANIM_SW_STILL);
                        }
                        return state.setAndContinue(state.isMoving() ? ANIM_SW_WALK : ANIM_SW_IDLE);
                    }
                    if (isCrawlingMode()) {
                        return state.setAndContinue(ANIM_CRAWL);
                    }
                    return state.setAndContinue(state.isMoving() ? ANIM_WALK : ANIM_IDLE);
                })
                .triggerableAnim("attack", ANIM_ATTACK)
                .triggerableAnim("scream", ANIM_SCREAM)
                .triggerableAnim("smash", ANIM_SMASH)
                .triggerableAnim("sw_attack", ANIM_SW_ATTACK)
                .triggerableAnim("sw_scream", ANIM_SW_SCREAM)
                .triggerableAnim("sw_smash", ANIM_SW_SMASH));
    }

    /** The trigger name for the active form's one-shots. */
    private String formTrigger(String name) {
        return isSkinwalker() ? "sw_" + name : name;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    // ---- synced ---------------------------------------------------------
    private static final EntityDataAccessor<Integer> DATA_TIER =
            SynchedEntityData.defineId(DollEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_AGITATION =
            SynchedEntityData.defineId(DollEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_CRAWLING =
            SynchedEntityData.defineId(DollEntity.class, EntityDataSerializers.BOOLEAN);
    /** One-shot apparition that vanishes once seen or approached. */
    private static final EntityDataAccessor<Boolean> DATA_APPARITION =
            SynchedEntityData.defineId(DollEntity.class, EntityDataSerializers.BOOLEAN);
    /** Walking away before she leaves the world. */
    private static final EntityDataAccessor<Boolean> DATA_DEPARTING =
            SynchedEntityData.defineId(DollEntity.class, EntityDataSerializers.BOOLEAN);
    /** The shrine confrontation is running. */
    private static final EntityDataAccessor<Boolean> DATA_CEREMONY =
            SynchedEntityData.defineId(DollEntity.class, EntityDataSerializers.BOOLEAN);
    /** Told to stay: she holds her position instead of following. */
    private static final EntityDataAccessor<Boolean> DATA_WAITING =
            SynchedEntityData.defineId(DollEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Mirrored from config when she turns, so the client renderer and animations follow the
     * form this doll actually took.
     */
    private static final EntityDataAccessor<Boolean> DATA_SKINWALKER =
            SynchedEntityData.defineId(DollEntity.class, EntityDataSerializers.BOOLEAN);
    /** The skinwalker is holding still. */
    private static final EntityDataAccessor<Boolean> DATA_STILL =
            SynchedEntityData.defineId(DollEntity.class, EntityDataSerializers.BOOLEAN);
    /** Her owner, synched so the client's copy of her knows whom she belongs to. */
    private static final EntityDataAccessor<Optional<EntityReference<LivingEntity>>> DATA_OWNER =
            SynchedEntityData.defineId(DollEntity.class, EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE);

    // ---- tuning ----
    /** Maximum agitation; at this level she engages from any distance. */
    private static final int AGITATION_MONSTER = 600;
    /** Beyond this squared distance from her owner her agitation grows. */
    private static final double ABANDON_RANGE_SQR = 1024.0;
    /** While waiting, an owner within this squared distance eases her longing. */
    private static final double LONGING_RANGE_SQR = 2304.0;
    /** Unanswered waiting ticks before the longing starts to agitate her (6 minutes). */
    private static final int LONGING_ACHE_TICKS = 7200;

    private static final Identifier OBSESSION_SPEED = EclipseConstants.id("obsession_speed");
    private static final Identifier OBSESSION_DAMAGE = EclipseConstants.id("obsession_damage");
    private static final Identifier OBSESSION_STEP = EclipseConstants.id("obsession_step");

    /** Ticks until the next darkness scare. */
    private int scareCooldown;

    /** The player she belongs to. */
    private UUID ownerId;
    private int agitation;
    private static final String[] STAY_LINES = {
            "Here? ...Alright. I will count things.",
            "I will stay. Come back the same way you went.",
            "Okay. I will not move. I am good at not moving."
    };
    private static final String[] CALLED_BACK_LINES = {
            "There you are. I kept the spot warm.",
            "I did not move. Not once. Ask the grass.",
            "Good. Waiting is easier when it stops."
    };
    // ---- "Go get me...": the errand refusals ----
    /** She is a monster tonight, or about to be. */
    private static final String[] ERRAND_NO_TONIGHT = {
            "Not tonight. There is something else in me tonight.",
            "Ask me in the morning. Tonight is not mine."
    };
    /** She is seated at the shrine. */
    private static final String[] ERRAND_NO_TABLE = {
            "Not from here. Not from this table.",
            "I am not going anywhere. Not until you answer me."
    };
    /** The story ended in RELEASE or BAD. */
    private static final String[] ERRAND_NO_MORE = {
            "No. I do not fetch things for you any more.",
            "That part is over. You know it is."
    };
    private static final String[] ERRAND_NO_ALREADY = {
            "I am already going. Ask me twice and I will get lost.",
            "One thing at a time. I only have the two feet."
    };
    /** Her agitation is too high to obey. */
    private static final String[] ERRAND_NO_SULKING = {
            "Go and get it yourself.",
            "No. Ask me again when you have been kinder.",
            "I am not a bag with legs."
    };
    /** The round trip would not end before dark. */
    private static final String[] ERRAND_NO_DARK = {
            "Not now. It gets dark soon.",
            "No. The light is going, and I do not want to be out in it."
    };
    /** Asked while she is carried as an item. */
    private static final String[] ERRAND_NO_POCKET = {
            "I cannot go anywhere from in here. Put me down first.",
            "You are holding me. I would have to be standing up for that.",
            "Set me on the ground and ask me again. I will go."
    };
    public DollEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0);  // bonk damage is applied manually in monster mode
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.stalkGoal = new DollStalkGoal(this, 1.4, 1.6f);
        this.followGoal = new DollFollowPlayerGoal(this, 1.05, 2.5f, 14f);
        this.goalSelector.addGoal(2, this.stalkGoal);
        this.goalSelector.addGoal(3, this.followGoal);
        this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 10f));
        this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
        // targets the owner while she is a monster
        this.targetSelector.addGoal(0, new HuntOwnerGoal(this));
    }

    /**
     * Whether the player is looking roughly toward her and can see her.
     */
    public boolean isWatchedBy(Player player) {
        Vec3 look = player.getViewVector(1.0f).normalize();
        Vec3 toDoll = new Vec3(getX() - player.getX(), getEyeY() - player.getEyeY(),
                getZ() - player.getZ());
        // She counts as watched when the player's eye is inside her eye point, avoiding
        // normalising a zero vector.
        if (toDoll.lengthSqr() < 1.0e-6) {
            return true;
        }
        double dot = look.dot(toDoll.normalize());
        // a cone of about 57 degrees around the view direction counts as looking at her
        return dot > 0.55 && player.hasLineOfSight(this);
    }

    // ---- sound bed: different per tier + a soft footfall --------------------

    @Override
    protected SoundEvent getAmbientSound() {
        int tier = getDistortionTier();
        // a skinwalker holding still makes no ambient sound
        if (tier >= 3 && isSkinwalker() && isHoldingStill()) {
            return null;
        }
        if (tier >= 3) {
            return EclipseSounds.DOLL_HEARTBEAT.get();
        }
        return tier >= 2 ? EclipseSounds.DOLL_SEAM.get() : EclipseSounds.DOLL_IDLE.get();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        super.playStepSound(pos, state);
        boolean monster = getDistortionTier() >= 3;
        this.playSound(EclipseSounds.DOLL_STEP.get(),
                monster ? 0.7f : 0.28f, monster ? 0.6f : 1.0f);
    }

    @Override
    protected float getSoundVolume() {
        return getDistortionTier() >= 3 ? 0.9f : 0.35f;
    }

    // ---- state ----------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TIER, 0);
        builder.define(DATA_AGITATION, 0);
        builder.define(DATA_CRAWLING, false);
        builder.define(DATA_APPARITION, false);
        builder.define(DATA_DEPARTING, false);
        builder.define(DATA_CEREMONY, false);
        builder.define(DATA_WAITING, false);
        builder.define(DATA_SKINWALKER, false);
        builder.define(DATA_STILL, false);
        builder.define(DATA_OWNER, Optional.empty());
    }

    /** True while she is crawling (tier 3) - renderer/animation hint. */
    public boolean isCrawlingMode() {
        return this.entityData.get(DATA_CRAWLING);
    }

    /** True when she turned in skinwalker form (mirrored from config when she turns). */
    public boolean isSkinwalker() {
        return this.entityData.get(DATA_SKINWALKER);
    }

    /** True while the skinwalker is holding still. */
    public boolean isHoldingStill() {
        return this.entityData.get(DATA_STILL);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // tier, crawling and form all change her bounding box
        if (DATA_TIER.equals(key) || DATA_CRAWLING.equals(key) || DATA_SKINWALKER.equals(key)) {
            this.refreshDimensions();
        }
    }

    public int getDistortionTier() {
        return this.entityData.get(DATA_TIER);
    }

    /** Synced agitation (0-600) for the client - client view of {@link #getAgitation()}. */
    public int getDisplayAgitation() {
        return this.entityData.get(DATA_AGITATION);
    }

    public void setOwner(Player player) {
        setOwnerId(player.getUUID());
    }

    public void setOwnerId(UUID id) {
        this.ownerId = id;
        this.entityData.set(DATA_OWNER, Optional.ofNullable(id).map(EntityReference::of));
    }

    public UUID getOwnerId() {
        return this.entityData.get(DATA_OWNER).map(EntityReference::getUUID).orElse(ownerId);
    }

    public int getAgitation() {
        return agitation;
    }

    public void setAgitation(int value) {
        // Clamped to 0..600.
        this.agitation = Math.max(0, Math.min(AGITATION_MONSTER, value));
    }

    // ---- resentment -------------------------------------------------------

    private int hurtAgitationCooldown;

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (this.isRemoved() || this.isDeadOrDying()) {
            return false;
        }
        // during the ceremony she takes no damage; the confrontation director handles the strike
        if (isCeremonyActive()) {
            if (!level().isClientSide()) {
                Player attacker = source.getEntity() instanceof Player p ? p : null;
                ConfrontationDirector.onStruck(this, attacker);
            }
            return false;
        }
        // the monster cannot be hurt
        if (getDistortionTier() >= 3) {
            return false;
        }

        // a stranger's blow is refused with a line, never with damage
        if (!level().isClientSide() && source.getEntity() instanceof Player attacker
                && ownerId != null && !ownerId.equals(attacker.getUUID())) {
            refuseStranger(attacker);
            return false;
        }

        // The cooldown means repeated damage, such as standing in fire, only adds agitation once
        // every ten ticks.
        if (!level().isClientSide() && amount > 0 && hurtAgitationCooldown == 0) {
            int bump = agitationForHurt(source);
            if (bump > 0) {
                bumpAgitation(bump);
                hurtAgitationCooldown = 10; // half a second: stops tick-damage from spiking in one hit
                if (source.is(DamageTypeTags.IS_FIRE)) {
                    rememberEvent("doll_burned", "memory.solnolix.doll_burned", 2.0);
                } else if (source.getEntity() instanceof Player) {
                    rememberEvent("doll_struck", "memory.solnolix.doll_struck", 1.0);
                }
            }
        }

        // a killing blow does not kill her: she drops as an item carrying her state, angrier
        if (!level().isClientSide() && !apparition && amount >= this.getHealth() && this.getHealth() > 0.0f) {
            bumpAgitation(40);
            rememberEvent("doll_killed", "memory.solnolix.doll_killed", 2.5);
            if (atShrine) {
                clearShrineSeat();
            }
            cancelErrand();
            ItemStack crumpled = new ItemStack(EclipseItems.DOLL.get());
            // The item carries owner, agitation and tonight's fate so a re-placed doll continues
            // the same night instead of re-rolling it.
            DollItem.writeState(
                    crumpled, ownerId, agitation, monsterTonight, nightDelay, fateDay);
            ItemEntity drop = new ItemEntity(level(), getX(), getY() + 0.3, getZ(), crumpled);
            level().addFreshEntity(drop);
            level().playSound(null, getX(), getY(), getZ(),
                    EclipseSounds.DOLL_SEAM.get(), SoundSource.NEUTRAL, 0.9f, 0.95f);
            // Health is zeroed before discard so nothing treats the removed entity as alive in the
            // same tick.
            setHealth(0.0f);
            discard();
            return false;
        }

        return super.hurtServer(level, source, amount);
    }

    /** Throttles the message shown to strangers. */
    private int strangerNoticeCooldown;

    /** Tells a player who is not her owner that she is not theirs. */
    private void refuseStranger(Player stranger) {
        if (strangerNoticeCooldown > 0) {
            return;   // at most once every three seconds
        }
        strangerNoticeCooldown = 60;
        stranger.sendSystemMessage(Component.literal("She does not look up. She is not yours.")
                .withStyle(ChatFormatting.DARK_GRAY,
                        ChatFormatting.ITALIC));
    }

    /** How much agitation a given kind of damage adds; fire hurts her most. */
    private int agitationForHurt(DamageSource source) {
        if (source.is(DamageTypeTags.IS_FIRE)) {
            return 55;
        }
        if (source.is(DamageTypes.IN_WALL)) {
            return 45;
        }
        if (source.is(DamageTypeTags.IS_FREEZING)) {
            return 40;
        }
        if (source.getEntity() instanceof Player) {
            return 30;
        }
        return 0;
    }

    private void bumpAgitation(int amount) {
        // Only the upper bound is enforced here; amounts passed are never negative.
        this.agitation = Math.min(AGITATION_MONSTER, this.agitation + amount);
    }

    // ---- invulnerability -----------------------------

    /**
     * At tier 3 nothing hurts her.
     */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return getDistortionTier() >= 3 || super.isInvulnerableTo(level, source);
    }

    /**
     * Falling below the world at tier 3 puts her back next to her owner instead.
     */
    @Override
    protected void onBelowWorld() {
        if (getDistortionTier() >= 3 && !level().isClientSide()) {
            Player owner = ownerId != null ? level().getPlayerByUUID(ownerId) : null;
            if (owner != null) {
                teleportTo(owner.getX(), owner.getY() + 1.0, owner.getZ());
                setDeltaMovement(Vec3.ZERO);
                fallDistance = 0.0;
                return;
            }
        }
        super.onBelowWorld();
    }

    // ---- monster bounding box ------------------

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // The synced data is still null while the superclass constructor sizes the entity, so the
        // default box is used then.
        if (entityData == null || getDistortionTier() < 3) {
            return super.getDefaultDimensions(pose);
        }
        // crawling: low box
        if (isCrawlingMode()) {
            // These boxes must match canStandHere, which checks the upright sizes before she rises
            // from a crawl.
            return isSkinwalker() ? EntityDimensions.scalable(0.95f, 1.3f) : EntityDimensions.scalable(0.9f, 1.4f);
        }
        // upright: the skinwalker is the taller form
        return isSkinwalker() ? EntityDimensions.scalable(0.85f, 3.9f) : EntityDimensions.scalable(0.9f, 3.1f);
    }

    // ---- the day cycle ----------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            return; // all behaviour is server-side
        }

        // the RELEASE ending takes her away
        if (tickCount == 1 || tickCount % 20 == 0) {
            refreshCachedEnding();
        }
        // The RELEASE ending removes her at the next check, whatever state she is in.
        if (cachedEnding == EclipseEnding.RELEASE) {
            cancelErrand();
            discard();
            return;
        }

        // An apparition runs only its own tick and skips the cooldowns and day cycle.
        if (apparition) {
            apparitionTick();
            return;
        }
        if (hurtAgitationCooldown > 0) {
            hurtAgitationCooldown--;
        }
        if (strangerNoticeCooldown > 0) {
            strangerNoticeCooldown--;
        }
        // Seated at the shrine she runs only the shrine tick, so no tier changes happen there.
        if (atShrine) {
            shrineTick();
            return;
        }

        // --- once a second: evaluate state (hunting itself runs every tick) ---
        if (tickCount % 20 == 0) {
            // Waiting is only held and only longs in day form; a monster ignores her wait spot.
            if (waiting && getDistortionTier() < 3) {
                holdWaitingSpot();
                longingTick();
            }
            int base = baseTierFromStage();
            // Agitation from stage and distance only accrues below monster form and with an owner
            // set.
            if (base < 3 && ownerId != null) {
                if (base >= 2) {
                    bumpAgitation(1);
                }
                // from attachment on, being far from her owner agitates her
                if (base >= 1) {
                    Player owner = level().getPlayerByUUID(ownerId);
                    if (owner != null && distanceToSqr(owner) > ABANDON_RANGE_SQR) {
                        bumpAgitation(1);
                    }
                }
                // Above 450 of 600 she creaks, on average one second in four.
                if (agitation > 450) { // audible creaks when she is angry
                    angryCue();
                }
                // near her owner in daylight she calms down
                if (agitation > 0 && base < 2 && tickCount % 40 == 0
                        && level().isBrightOutside()) {
                    Player owner = level().getPlayerByUUID(ownerId);
                    if (owner != null && distanceToSqr(owner) < 64.0) {
                        agitation = Math.max(0, agitation - 2);
                    }
                }
            }

            // mirror the server agitation to the synced field so the client can read it
            if (this.entityData.get(DATA_AGITATION) != agitation) {
                this.entityData.set(DATA_AGITATION, agitation);
            }

            ServerLevel overworld = level().getServer() != null ? level().getServer().overworld() : null;
            long worldDayNow = overworld != null ? overworld.getOverworldClockTime() / 24000L
                    : level().getOverworldClockTime() / 24000L;
            boolean overworldNight = overworld != null ? overworld.isDarkOutside() : level().isDarkOutside();
            // night counts if either this level or the overworld is dark
            boolean night = level().isDarkOutside() || overworldNight;
            // The fate is rolled once per overworld day number, so later seconds of the same night
            // reuse it; a doll placed with fateDay restored from an item does not roll again.
            if (night && fateDay != worldDayNow) {
                fateDay = worldDayNow;
                monsterTonight = getRandom().nextDouble() < tonightChance(base);
                // The onset delay is up to 3599 ticks (about three minutes) and counts down by 20
                // per evaluated second.
                nightDelay = monsterTonight ? getRandom().nextInt(3600) : 0;
                // a new night starts with no held time
                turnHeldTicks = 0;
            }
            if (night && monsterTonight && nightDelay > 0) {
                nightDelay -= 20;  // the onset delay counts down only in the dark
            }
            // The monster tier is 3 only when it is dark, tonight was rolled a monster night and
            // the onset delay has run out; otherwise the stage tier is capped at 2.
            int tier = (!night || !monsterTonight || nightDelay > 0)
                    ? Math.min(base, 2) : 3;
            // she does not turn right after spawning, nor while her owner watches her
            // (the watching only holds her for a limited time)
            if (tier >= 3 && entityData.get(DATA_TIER) < 3 && !departing) {
                Player watcher = ownerId != null ? level().getPlayerByUUID(ownerId) : null;
                boolean watched = watcher != null && isWatchedBy(watcher);
                if (tickCount < PLACED_GRACE_TICKS
                        || (watched && turnHeldTicks < TURN_HOLD_LIMIT)) {
                    if (watched) {
                        turnHeldTicks += 20;
                    }
                    tier = Math.min(base, 2);
                }
            }
            // the LOVE ending keeps her from turning
            if (cachedEnding == EclipseEnding.LOVE) {
                monsterTonight = false;
                tier = Math.min(tier, 2);
            }
            // she stays in monster form while walking away
            if (departing) {
                tier = 3;
            }
            int old = entityData.get(DATA_TIER);

            // when the night ends she walks away instead of changing back on the spot
            if (old >= 3 && tier < 3 && !departing) {
                if (suppressNextDeparture) {
                    suppressNextDeparture = false;
                    entityData.set(DATA_CRAWLING, false);
                } else {
                    setDeparting(true);
                    departTicks = 0;
                    tier = 3;
                    rememberEvent("morning_returned", "memory.solnolix.morning_returned", 1.0);
                }
            }
            // Entering tier 3 ends waiting and errands and reads the form from config; leaving it
            // removes the attribute modifiers and clears the skinwalker state.
            if (tier != old) {
                entityData.set(DATA_TIER, tier);
                refreshDimensions();
                if (tier >= 3) {
                    suppressNextDeparture = false;
                    setWaiting(false);
                    cancelErrand();
                    applyMonsterForm();
                    onBecameMonster();
                    rememberEvent("night_took_me", "memory.solnolix.night_took_me", 1.5);
                } else {
                    clearMonsterForm();
                }
            }
        }

        // --- active behaviors ---
        if (getDistortionTier() >= 3 && !apparition) {
            // she also leaves once her owner has been gone for 30 seconds
            if (!departing) {
                Player ownerHere = ownerId != null ? level().getPlayerByUUID(ownerId) : null;
                // Absence is counted every tick, so 600 ticks is thirty seconds with her owner out
                // of this level.
                ownerAbsentTicks = (ownerHere == null) ? ownerAbsentTicks + 1 : 0;
                if (ownerAbsentTicks > 600) {
                    setDeparting(true);
                    departTicks = 0;
                }
            }

            // landing after a high jump breaks blocks around her
            if (airborneFromJump) {
                jumpAirTicks++;
                if (onGround() && jumpAirTicks > 4) {
                    airborneFromJump = false;
                    landSmash();
                } else if (jumpAirTicks > 120) {
                    // Bounds the wait for a landing to six seconds so a lost ground contact cannot
                    // leave the flag set.
                    airborneFromJump = false;          // safety: never stuck airborne
                }
            }

            if (departing) {
                departTick();
            } else {
                huntTick();
                dreadTick();
            }
        } else {
            errandTick();
        }
    }

    // ---- what she may break --------------

    /** Blocks she never breaks. */
    private static final TagKey<Block> SHE_WILL_NOT_BREAK =
            TagKey.create(Registries.BLOCK, EclipseConstants.id("she_will_not_break"));

    /**
     * Whether she may break this block: not air, not tagged, breakable with hardness up to 6,
     * and no containers or unknown block entities.
     */
    private boolean mayBreak(BlockPos pos, BlockState state) {
        if (state.isAir()) {
            return false;
        }
        if (state.is(SHE_WILL_NOT_BREAK)) {
            return false;
        }
        // unbreakable (negative) and very hard blocks stay
        float speed = state.getDestroySpeed(level(), pos);
        // A negative destroy speed marks an unbreakable block; anything harder than 6 is kept as
        // well.
        if (speed < 0.0F || speed > 6.0F) {
            return false;
        }

        if (state.hasBlockEntity()) {
            BlockEntity be = level().getBlockEntity(pos);
            // a missing block entity is not a license to break something she cannot identify
            if (be == null) {
                return false;
            }
            if (be instanceof Container) {
                return false; // never breaks chests, barrels or other storage
            }
        }
        return true;
    }

    private static final int SMASH_BUDGET_PER_NIGHT = 24;
    /** Blocks she may still break this night. */
    private int smashBudget;

    /** Breaks one block and charges the night's budget; false once the budget is spent. */
    private boolean breakOne(BlockPos pos) {
        // The budget is 24 blocks per night, reset when she turns; at zero every smash stops.
        if (smashBudget <= 0) {
            return false;
        }
        smashBudget--;
        level().destroyBlock(pos.immutable(), true, this);
        return true;
    }

    /** Landing from a high jump breaks up to eight blocks around her feet. */
    private void landSmash() {
        if (!(level() instanceof ServerLevel serverLevel)
                || !serverLevel.getGameRules().get(GameRules.MOB_GRIEFING)) {
            return;
        }
        BlockPos feet = blockPosition();
        int broken = 0;
        // The area is the 3x2x3 block around her feet, up to 18 positions, of which at most 8 are
        // broken.
        for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-1, 0, -1), feet.offset(1, 1, 1))) {
            BlockState stateAt = level().getBlockState(pos);
            if (mayBreak(pos, stateAt)) {
                // A spent budget ends the loop at once, as does reaching eight broken blocks.
                if (!breakOne(pos) || ++broken >= 8) {
                    break;
                }
            }
        }
        if (broken > 0) {
            level().playSound(null, getX(), getY(), getZ(),
                    EclipseSounds.DOLL_IMPACT.get(), SoundSource.HOSTILE, 1.0f, 0.85f);
        }
    }

    // ---- Skinwalker hunt state ----------
    private static final int BAND_ABSENT = 0;
    private static final int BAND_WATCH = 1;
    private static final int BAND_APPROACH = 2;
    private static final int BAND_ENGAGE = 3;
    /** 0 ABSENT  1 WATCH  2 APPROACH  3 ENGAGE, picked by distance. */
    private int band = BAND_ABSENT;
    /** Ticks left in the current move or hold inside the band. */
    private int bandTimer;
    /** Whether the current band phase is a move (otherwise a hold). */
    private boolean bandMoving;
    /** ABSENT: one loud footstep every 10-25 s. */
    private int absentStepTimer;
    /** Dropping to crawl screams only once per night. */
    private boolean screamedOnDrop;
    /** Ticks until she may rush again. */
    private int rushCooldown;
    /** 0 idle  1 freeze (6 s)  2 sprint (1.6 s). */
    private int rushPhase;
    private int rushTimer;
    /** Ticks left before a pending block smash lands. */
    private int smashHold;

    /**
     * Grows while she is close and can see you, decays otherwise. At the limit (about two
     * minutes of being seen) she withdraws for one to two minutes.
     */
    private static final int MENACE_LIMIT = 2400;
    private int menace;
    private int withdrawTicks;
    /** Where she is withdrawing to. */
    private Vec3 withdrawTarget;

    // ---- Memory-bound hunting -------------------------------------
    // With memory hunting on she chases where she last knew you were, not where you are.
    /** Whether she hunts from memory (from config, read when she turns). */
    private boolean memoryHunt;
    /** Where she last knew you were, or null. */
    private Vec3 lastKnownPos;
    /** Your movement at the moment she lost you; biases the search probes. */
    private Vec3 lastKnownDir;
    /** Ticks since she last knew where you were. */
    private int lastKnownAge;
    /** Search probes so far. After three she wanders instead. */
    private int searchProbes;
    /** Current probe point near where you vanished. */
    private Vec3 searchTarget;
    /** Ticks to wait at the end of a probe before the next one. */
    private int searchHold;
    /** Ticks left of aimless wandering after the search gave up. */
    private int seekTicks;
    /** Anti-trap: ticks you have stood close to her in the same spot. */
    private int cornerTicks;
    private Vec3 cornerAnchor;

    // fate
    /** whether tonight is a monster night; rolled once per night */
    private boolean monsterTonight;
    /** overworld day this night's fate was rolled on (-1 = never); detects a new night */
    private long fateDay = -1L;
    /** onset delay: she keeps her day form for the first part of a monster night */
    private int nightDelay;

    /** How long her owner's gaze can hold off the turn. */
    private static final int TURN_HOLD_LIMIT = 600;

    /** Ticks the turn has been held off by being watched tonight. */
    private int turnHeldTicks;
    /** Skip the next morning departure (set when she was calmed while in monster form). */
    private boolean suppressNextDeparture;
    private boolean departing;
    /** ticks since she started walking away */
    private int departTicks;
    /** consecutive ticks her owner has not been in this level */
    private int ownerAbsentTicks;

    /** Makes her a one-shot apparition in monster form with a limited life. */
    public void setApparition(boolean value) {
        this.apparition = value;
        this.entityData.set(DATA_APPARITION, value);
        if (value) {
            this.entityData.set(DATA_TIER, 3);
            this.apparitionLife = 1200;
        }
    }

    private boolean apparition;
    /** Ticks after spawning before she may turn. */
    private static final int PLACED_GRACE_TICKS = 200;
    public boolean isApparition() {
        return this.entityData.get(DATA_APPARITION);
    }

    private void setDeparting(boolean value) {
        this.departing = value;
        this.entityData.set(DATA_DEPARTING, value);
    }

    public boolean isDeparting() {
        return this.entityData.get(DATA_DEPARTING);
    }

    private void setWaiting(boolean value) {
        this.waiting = value;
        this.entityData.set(DATA_WAITING, value);
    }

    public boolean isWaiting() {
        return this.entityData.get(DATA_WAITING);
    }

    private int apparitionLife;
    /** consecutive ticks the nearest player has been looking at her */
    private int apparitionSeenTicks;

    private void apparitionTick() {
        getNavigation().stop();
        if (--apparitionLife <= 0) {
            discard();
            return;
        }
        Player nearest = level().getNearestPlayer(this, 64.0);
        if (nearest == null || nearest.isSpectator()) {
            discard();
            return;
        }
        // she stares at the nearest player for as long as she lasts
        double dx = nearest.getX() - getX();
        double dz = nearest.getZ() - getZ();
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        setYRot(yaw);
        yBodyRot = yaw;
        setYHeadRot(yaw);
        getLookControl().setLookAt(nearest.getX(), nearest.getEyeY(), nearest.getZ(), 90.0f, 90.0f);

        // she vanishes once watched for 0.6 s (12 ticks) or when the player comes within 10 blocks
        Vec3 toHer = position().subtract(nearest.position());
        boolean seen = toHer.lengthSqr() > 1.0e-4
                && nearest.getLookAngle().dot(toHer.normalize()) > 0.6
                && nearest.hasLineOfSight(this);
        apparitionSeenTicks = seen ? apparitionSeenTicks + 1 : 0;
        if (apparitionSeenTicks >= 12 || distanceToSqr(nearest) < 10.0 * 10.0) {
            level().playSound(null, getX(), getY(), getZ(),
                    EclipseSounds.DOLL_IDLE.get(), SoundSource.HOSTILE, 3.0f, 1.0f);
            discard();
        }
    }

    /** She is staying put (DATA_WAITING). Holds her place instead of following. */
    private boolean waiting;

    /** Ticks of waiting with her owner out of range; eases while the owner is near. */
    private int longingTicks;

    /** Whether the long wait has already been remembered. */
    private boolean achedOnce;

    // ---- "Go get me...": fetch errands ------------------------
    /** Ticks since she set off; she vanishes once far enough away. */
    private int errandLeaveTicks;
    /** Whether her stalk and follow goals are currently removed for an errand. */
    private boolean errandGoalsParked;
    /** Kept by reference so they can be removed and re-added for errands. */
    private DollStalkGoal stalkGoal;
    private DollFollowPlayerGoal followGoal;

    private EclipseEnding cachedEnding = EclipseEnding.NONE;

    /** Chance that tonight is a monster night, from stage, agitation, ending and trust. */
    private double tonightChance(int base) {
        if (cachedEnding == EclipseEnding.LOVE) {
            return 0.0;
        }
        if (cachedEnding == EclipseEnding.BAD) {
            return 1.0;
        }
        // Full agitation makes every night a monster night before stage and trust are considered.
        if (agitation >= AGITATION_MONSTER) {
            return 1.0;
        }
        double anger = agitation / (double) AGITATION_MONSTER;
        double fromStage = switch (base) {
            case 1 -> 0.25;
            case 2 -> 0.6;
            case 3 -> 0.95;
            default -> 0.1;
        };
        // Worked example: stage tier 1 with agitation 300 gives 0.25 + 0.5 * 0.9 = 0.70.
        double raw = Math.min(1.0, fromStage + anger * 0.9);
        if (ownerId != null && level() instanceof ServerLevel serverLevel) {
            double trust = EclipseSavedData.get(serverLevel.getServer()).state(ownerId).relationship()
                    .get(RelationshipPillar.TRUST);
            // high trust pulls the chance down toward a small anger-based floor
            double love = Mth.clamp((trust - 50.0) / 35.0, 0.0, 1.0);
            double loved = Math.min(raw, 0.03 + 0.07 * anger);
            return Mth.lerp(love, raw, loved);
        }
        return raw;
    }

    /** Debug summary of tonight's fate. */
    public String fateReport() {
        int base = baseTierFromStage();
        double trust = -1.0;
        if (ownerId != null && level() instanceof ServerLevel serverLevel) {
            trust = EclipseSavedData.get(serverLevel.getServer()).state(ownerId).relationship().get(RelationshipPillar.TRUST);
        }
        long dayNow = level().getServer() != null ? level().getServer().overworld().getOverworldClockTime() / 24000L
                : -1L;
        return String.format("stage=%d  agitation=%d/%d  TRUST=%.1f  ending=%s%nchance tonight = %.1f%%%nrolled=%s  monsterTonight=%s  delay=%ds  fateDay=%d (today=%d)%ntier=%d  heldByYourGaze=%ds/%ds  age=%dt",
                base, agitation, AGITATION_MONSTER, trust,
                cachedEnding == null ? "none" : cachedEnding.name(), tonightChance(base) * 100.0,
                fateDay == dayNow, monsterTonight, nightDelay / 20,
                fateDay, dayNow, getDistortionTier(),
                turnHeldTicks / 20, TURN_HOLD_LIMIT / 20, tickCount);
    }

    /** Debug summary of the skinwalker hunt state. */
    public String skinwalkerReport() {
        String bandName = switch (band) {
            case BAND_WATCH -> "WATCH";
            case BAND_APPROACH -> "APPROACH";
            case BAND_ENGAGE -> "ENGAGE";
            default -> "ABSENT";
        };
        String state;
        if (withdrawTicks > 0) {
            state = "WITHDRAWN " + withdrawTicks / 20 + "s";
        } else if (seekTicks > 0) {
            state = "SEEK " + seekTicks / 20 + "s";
        } else if (searchTarget == null && searchHold <= 0) {
            if (rushPhase == 1) {
                state = "RUSH freeze " + rushTimer / 20.0F + "s";
            } else if (rushPhase == 2) {
                state = "RUSH sprint " + rushTimer + "t";
            } else {
                state = bandMoving ? "stepping " + bandTimer + "t" : "STILL " + bandTimer + "t";
            }
        } else {
            state = "SEARCH probe " + searchProbes + "/3";
        }
        return String.format("entity.skinwalker=%s   config.skinwalkerForm=%s%s%ntier=%d fury=%.2f  box=%.2fx%.2f  crawling=%s  stillFlag=%s%nband=%s (%s)   menace=%d/%d   rushCd=%ds%nmemoryHunt=%s  lastKnown=%s age=%dt   smashBudget=%d/%d%nunderground=%s  deepWaterUnderfoot=%s  screamedTonight=%s",
                isSkinwalker(), EclipseConfig.skinwalkerForm(),
                isSkinwalker() == EclipseConfig.skinwalkerForm() ? ""
                        : "   <-- MISMATCH: she turned before the config changed", getDistortionTier(),
                fury(), getBbWidth(), getBbHeight(),
                isCrawlingMode(), isHoldingStill(), bandName, state,
                menace, MENACE_LIMIT, rushCooldown / 20,
                memoryHunt,
                lastKnownPos == null ? "none"
                        : String.format("%.0f,%.0f,%.0f", lastKnownPos.x, lastKnownPos.y, lastKnownPos.z),
                lastKnownAge, smashBudget,
                SMASH_BUDGET_PER_NIGHT, undergroundHere(), deepWater(blockPosition()),
                screamedOnDrop);
    }

    /** QA: let the skinwalker rush at the next chance. */
    public boolean qaArmRush() {
        if (getDistortionTier() >= 3 && isSkinwalker()) {
            rushCooldown = 0;
            // a search or withdrawal would take the tick before a rush could start
            seekTicks = 0;
            searchTarget = null;
            searchHold = 0;
            withdrawTicks = 0;
            return true;
        }
        return false;
    }

    /**
     * QA: make her lose track of you, with her own position as the last known one.
     */
    public boolean qaForget() {
        if (getDistortionTier() >= 3 && isSkinwalker()) {
            lastKnownPos = position();
            lastKnownDir = Vec3.ZERO;
            lastKnownAge = 0;
            searchProbes = 0;
            searchTarget = null;
            searchHold = 0;
            seekTicks = 0;
            memoryHunt = true;
            return true;
        }
        return false;
    }

    /** QA: force a withdrawal on the next menace check. */
    public boolean qaWithdraw() {
        if (getDistortionTier() < 3) {
            return false;
        }
        menace = MENACE_LIMIT;
        return true;
    }

    /** QA: set the remaining demolition budget. */
    public void qaSetSmashBudget(int value) {
        smashBudget = Math.max(0, value);
    }

    /** QA: make tonight a monster night with no onset delay. */
    public void forceMonsterTonight() {
        this.monsterTonight = true;
        this.nightDelay = 0;
        this.setDeparting(false);
        this.suppressNextDeparture = false;
        if (level().getServer() != null) {
            this.fateDay = level().getServer().overworld().getOverworldClockTime() / 24000L;
        }
    }

    /**
     * Whether it is night and tonight's roll made it a monster night.
     */
    public boolean isMonsterPending() {
        ServerLevel overworld = level().getServer() != null ? level().getServer().overworld() : null;
        long worldDayNow = overworld != null ? overworld.getOverworldClockTime() / 24000L
                : level().getOverworldClockTime() / 24000L;
        boolean night = level().isDarkOutside() || (overworld != null && overworld.isDarkOutside());
        return night && monsterTonight && fateDay == worldDayNow;
    }

    /**
     * Stuns the monster for a while, shorter the angrier she is. Returns whether it landed
     * (it misses on cooldown, below tier 3, as an apparition, while departing or at the shrine).
     */
    public boolean tryWard() {
        if (wardCooldown > 0 || getDistortionTier() < 3 || apparition
                || departing || atShrine) {
            return false;
        }
        wardCooldown = 400;
        // Worked example: at full fury the stun lasts 60 ticks, at zero fury 120.
        wardStunTicks = 120 - (int) (60 * fury());
        // the stun cancels a lunge or jump in progress
        lungeWindup = 0;
        airborneFromJump = false;
        jumpAirTicks = 0;
        getNavigation().stop();
        return true;
    }

    /**
     * Restores tonight's fate from saved state, so a re-placed doll does not re-roll it.
     */
    public void restoreFate(boolean tonightRoll, int delay, long day) {
        this.monsterTonight = tonightRoll;
        this.nightDelay = delay;
        this.fateDay = day;
    }

    /** Calms her: no monster tonight and agitation cleared. */
    public void calmNow() {
        this.monsterTonight = false;
        this.nightDelay = 0;
        this.setDeparting(false);
        // if she is a monster right now, she changes back without the morning departure
        this.suppressNextDeparture = this.getDistortionTier() >= 3;
        setAgitation(0);
    }

    /** Anger fraction 0-1: drives lunge tempo, chase speed and bonk damage. */
    private float fury() {
        return Math.min(1.0f, agitation / (float) AGITATION_MONSTER);
    }

    /** Whether the owner, within 14 blocks, is shining the flashlight straight at her face. */
    private boolean isBeamedInTheFace(Player owner) {
        if (distanceToSqr(owner) > 14.0 * 14.0) {
            return false;
        }
        boolean holding = owner.getMainHandItem().is(EclipseItems.FLASHLIGHT.get())
                || owner.getOffhandItem().is(EclipseItems.FLASHLIGHT.get());
        if (!holding) {
            return false;
        }
        // Aimed at three quarters of her height, roughly her face.
        Vec3 toFace = position().add(0, getBbHeight() * 0.75, 0).subtract(owner.getEyePosition());
        // A dot product above 0.92 is within about 23 degrees of the owner's view.
        return toFace.lengthSqr() > 1.0e-4
                && owner.getLookAngle().dot(toFace.normalize()) > 0.92;
    }

    /** Is there room to stand upright where she is? */
    private boolean canStandHere() {
        // These sizes mirror the upright boxes in getDefaultDimensions.
        float height = isSkinwalker() ? 3.9F : 3.1F;
        float width = isSkinwalker() ? 0.85F : 0.9F;
        AABB standing = EntityDimensions.scalable(width, height).makeBoundingBox(position());
        return level().noCollision(this, standing);
    }

    private void departTick() {
        departTicks++;
        if (isCrawlingMode() && canStandHere()) {
            entityData.set(DATA_CRAWLING, false);
        }
        Player owner = ownerId != null ? level().getPlayerByUUID(ownerId) : null;
        if (owner == null) {
            finishDeparture();
            return;
        }
        // walk away from the owner, re-picking the heading every half second
        if (tickCount % 10 == 0) {
            Vec3 away = position().subtract(owner.position());
            if (away.lengthSqr() < 1.0e-4) {
                away = new Vec3(1, 0, 0);
            }
            away = away.normalize().scale(24.0);
            getNavigation().moveTo(getX() + away.x, getY(), getZ() + away.z, 0.9);
        }
        double distSq = distanceToSqr(owner);
        boolean unseen = !owner.hasLineOfSight(this);
        // gone after 30 seconds, beyond 45 blocks, or beyond 20 blocks out of sight
        if (departTicks > 600 || distSq > 45.0 * 45.0 || (unseen && distSq > 20.0 * 20.0)) {
            finishDeparture();
        }
    }

    private void finishDeparture() {
        setDeparting(false);
        discard();
    }

    // ---- "stay here" ----

    private void askToWait(Player player) {
        setWaiting(true);
        waitPos = blockPosition();
        longingTicks = 0;
        getNavigation().stop();
        setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        sayTo(player, STAY_LINES);
        level().playSound(null, getX(), getY(), getZ(),
                EclipseSounds.DOLL_STEP.get(), SoundSource.NEUTRAL, 0.5f, 1.0f);
    }

    private void callBack(Player player) {
        setWaiting(false);
        waitPos = null;
        longingTicks = 0;
        sayTo(player, CALLED_BACK_LINES);
        level().playSound(null, getX(), getY(), getZ(),
                EclipseSounds.DOLL_GIGGLE.get(), SoundSource.NEUTRAL, 0.5f, 1.0f);
    }

    private void sayTo(Player player, String[] lines) {
        speak(player, lines[getRandom().nextInt(lines.length)]);
    }

    /** Sends one of her lines to the player with a quiet speaking tick. */
    static void speak(Player player, String line) {
        player.sendSystemMessage(Component.literal(line)
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
        if (!player.level().isClientSide()) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    EclipseSounds.DOLL_SPEAK_TICK.get(), SoundSource.NEUTRAL, 0.35f, 1.0f);
        }
    }

    /** Keeps her within 2.5 blocks of where she was told to wait; re-anchors if moved over 32 blocks. */
    private void holdWaitingSpot() {
        if (waitPos == null) {
            waitPos = blockPosition();
            return;
        }
        double driftSq = distanceToSqr(waitPos.getX() + 0.5, waitPos.getY(), waitPos.getZ() + 0.5);
        // 6.25 is 2.5 blocks squared; inside it she stops any path.
        if (driftSq < 6.25) {
            if (!getNavigation().isDone()) {
                getNavigation().stop();
            }
            return;
        }
        // Beyond 32 blocks, for example after being pushed or carried, the wait spot moves to
        // where she is.
        if (driftSq > 1024.0) {
            waitPos = blockPosition();
            return;
        }
        getNavigation().moveTo(waitPos.getX() + 0.5, waitPos.getY(), waitPos.getZ() + 0.5, 0.9);
    }

    /** Called once a second while waiting: a long wait without her owner agitates her. */
    private void longingTick() {
        Player owner = ownerId != null ? level().getPlayerByUUID(ownerId) : null;
        if (owner != null && distanceToSqr(owner) <= LONGING_RANGE_SQR) {
            // An owner within 48 blocks eases the longing three times faster than absence builds
            // it.
            longingTicks = Math.max(0, longingTicks - 60);
            return;
        }
        longingTicks += 20;
        // Only after 7200 accumulated ticks, six minutes, does the wait start adding one agitation
        // per second.
        if (longingTicks < LONGING_ACHE_TICKS) {
            return;
        }
        bumpAgitation(1);
        // The memory is recorded once; if the owner is offline it is tried again next second.
        if (!achedOnce && rememberEvent("left_waiting", "memory.solnolix.left_waiting", 2.0)) {
            achedOnce = true;
        }
    }

    /**
     * Sends her on an errand for a single item of any sort.
     */
    public boolean startErrand(ServerPlayer owner, DollErrand.Kind kind) {
        return startErrand(owner, kind, 0, DollErrand.Sort.ANY);
    }

    /** Refusal spoken when she is asked for an errand while carried as an item. */
    public static void refuseFromPocket(ServerPlayer owner) {
        speak(owner, ERRAND_NO_POCKET[owner.getRandom().nextInt(ERRAND_NO_POCKET.length)]);
    }

    public boolean startErrand(ServerPlayer owner, DollErrand.Kind kind, int requestedAmount,
            DollErrand.Sort sort) {
        if (!(level() instanceof ServerLevel serverLevel) || owner == null || kind == null) {
            return false;
        }
        MinecraftServer server = serverLevel.getServer();
        // only her owner can send her
        if (apparition || ownerId == null || !ownerId.equals(owner.getUUID())) {
            return false;
        }
        // not as a monster, not while departing, and not on a night already rolled as a monster night
        long worldDayNow = server.overworld().getOverworldClockTime() / 24000L;
        if (getDistortionTier() >= 3 || departing
                || (monsterTonight && fateDay == worldDayNow)) {
            sayTo(owner, ERRAND_NO_TONIGHT);
            return false;
        }
        // not from the shrine
        if (atShrine || isCeremonyActive()) {
            sayTo(owner, ERRAND_NO_TABLE);
            return false;
        }
        if (cachedEnding == EclipseEnding.RELEASE || cachedEnding == EclipseEnding.BAD) {
            sayTo(owner, ERRAND_NO_MORE);
            return false;
        }
        if (DollErrand.isRunning(server, ownerId)) {
            sayTo(owner, ERRAND_NO_ALREADY);
            return false;
        }
        // too agitated to obey
        if (agitation >= 300) {
            sayTo(owner, ERRAND_NO_SULKING);
            return false;
        }
        // with the daylight cycle running, the round trip must end before dusk
        int awayTicks = DollErrand.awayTicksFor(server, ownerId, kind);
        if (server.overworld().getGameRules().get(GameRules.ADVANCE_TIME)) {
            long timeOfDay = server.overworld().getOverworldClockTime() % 24000L;
            // Dusk is taken as time of day 11000; a request at 9000 with an 2500-tick round trip
            // is refused because it would end at 11500.
            if (timeOfDay >= 11000L || timeOfDay + awayTicks > 11000L) {
                sayTo(owner, ERRAND_NO_DARK);
                return false;
            }
        }
        DollErrand.begin(owner, kind, requestedAmount, sort,
                agitation, monsterTonight, nightDelay, fateDay);
        // going on an errand ends any waiting
        setWaiting(false);
        waitPos = null;
        longingTicks = 0;
        errandLeaveTicks = 0;
        parkErrandGoals();
        getNavigation().stop();
        sayAsked(owner, kind, requestedAmount);
        level().playSound(null, getX(), getY(), getZ(),
                EclipseSounds.DOLL_STEP.get(), SoundSource.NEUTRAL, 0.5f, 1.0f);
        return true;
    }

    /** A request for more than one names the amount in her reply; single requests use a leaving line. */
    private void sayAsked(Player player, DollErrand.Kind kind, int requestedAmount) {
        if (requestedAmount <= 1) {
            sayTo(player, kind.leavingLines());
            return;
        }
        String[] bank = kind.confirmLines();
        speak(player, String.format(Locale.ROOT,
                bank[getRandom().nextInt(bank.length)], requestedAmount + " " + kind.counted()));
    }

    /** Where she was told to wait. */
    private BlockPos waitPos;

    /** Whether she is currently walking off on an errand. */
    private boolean isLeavingOnErrand() {
        MinecraftServer server = level().getServer();
        return server != null && ownerId != null && DollErrand.isLeaving(server, ownerId);
    }

    /**
     * Hands her over to the errand's away phase and removes her from the world.
     */
    private void vanishOnErrand() {
        DollErrand.beginAway(this);
        level().playSound(null, getX(), getY(), getZ(),
                EclipseSounds.DOLL_STEP.get(), SoundSource.NEUTRAL, 0.3f, 1.0f);
        discard();
    }

    /**
     * Removes the stalk and follow goals while she leaves on an errand, since both path back
     * to the owner. The goal objects are kept and re-added afterwards.
     */
    private void parkErrandGoals() {
        // Guards against removing the goals twice; restoreErrandGoals re-adds them at their
        // original priorities 2 and 3.
        if (errandGoalsParked) {
            return;
        }
        errandGoalsParked = true;
        if (stalkGoal != null) {
            goalSelector.removeGoal(stalkGoal);
        }
        if (followGoal != null) {
            goalSelector.removeGoal(followGoal);
        }
    }

    private void restoreErrandGoals() {
        if (!errandGoalsParked) {
            return;
        }
        errandGoalsParked = false;
        if (stalkGoal != null) {
            goalSelector.addGoal(2, stalkGoal);
        }
        if (followGoal != null) {
            goalSelector.addGoal(3, followGoal);
        }
    }

    /** While an errand is leaving she walks away from her owner and vanishes once far or unseen;
     *  otherwise her goals are restored. */
    private void errandTick() {
        // Without a parked errand the state is only checked every tenth tick.
        if (!errandGoalsParked && tickCount % 10 != 0) {
            return;
        }
        MinecraftServer server = level().getServer();
        if (server == null || ownerId == null) {
            return;
        }
        if (!DollErrand.isLeaving(server, ownerId)) {
            restoreErrandGoals();
            return;
        }
        parkErrandGoals();
        errandLeaveTicks++;
        Player owner = level().getPlayerByUUID(ownerId);
        if (owner == null) {
            vanishOnErrand();
            return;
        }
        if (tickCount % 10 == 0) {
            Vec3 away = position().subtract(owner.position());
            if (away.lengthSqr() < 1.0e-4) {
                away = new Vec3(1, 0, 0);
            }
            away = away.normalize().scale(24.0);
            getNavigation().moveTo(getX() + away.x, getY(), getZ() + away.z, 0.95);
        }
        double distSq = distanceToSqr(owner);
        boolean unseen = !owner.hasLineOfSight(this);
        // Vanishes after 600 checks, beyond 40 blocks, or beyond 16 blocks while unseen.
        if (errandLeaveTicks > 600
                || distSq > 1600.0
                || (unseen && distSq > 256.0)) {
            vanishOnErrand();
        }
    }

    private void cancelErrand() {
        MinecraftServer server = level().getServer();
        if (server != null && ownerId != null) {
            DollErrand.cancel(server, ownerId);
        }
        restoreErrandGoals();
        errandLeaveTicks = 0;
    }

    // ---- the shrine -------------------------------------------------

    /** Seated on the shrine table. */
    private boolean atShrine;
    /** Seats her on the shrine table in her day form. */
    public void seatAtShrine(BlockPos tablePos) {
        atShrine = true;
        ceremonyTicks = 0;
        monsterTonight = false;
        nightDelay = 0;
        setDeparting(false);
        setWaiting(false);
        cancelErrand();
        entityData.set(DATA_CRAWLING, false);
        // At the shrine her tier is the stage tier capped at 2, so even an obsessed doll sits in
        // day form.
        entityData.set(DATA_TIER, Math.min(baseTierFromStage(), 2));
        clearMonsterForm();
        refreshDimensions();
        snapTo(tablePos.getX() + 0.5, tablePos.getY() + 1.0, tablePos.getZ() + 0.5, getYRot(), 0.0f);
        getNavigation().stop();
        setTarget(null);
    }

    public boolean isAtShrine() {
        return atShrine;
    }

    // ---- the confrontation ---------------------------------

    public void beginCeremony() {
        atShrine = true;
        ceremonyTicks = 1200;
        entityData.set(DATA_CEREMONY, true);
        entityData.set(DATA_CRAWLING, false);
        // The monster form is only applied if she was not already a monster, so its per-night
        // budget and hunt state are not reset mid-night.
        if (entityData.get(DATA_TIER) < 3) {
            entityData.set(DATA_TIER, 3);
            refreshDimensions();
            applyMonsterForm();
        }
        getNavigation().stop();
        triggerAnim("base", formTrigger("scream"));
        level().playSound(null, getX(), getY(), getZ(),
                EclipseSounds.DOLL_ROAR.get(), SoundSource.HOSTILE, 0.7f, 1.0f);
    }

    public boolean isCeremonyActive() {
        return entityData.get(DATA_CEREMONY);
    }

    /** Ends the ceremony and returns her to her day form. */
    public void endCeremonyToDoll() {
        // Ending a ceremony that is not running does nothing.
        if (!entityData.get(DATA_CEREMONY)) {
            return;
        }
        ceremonyTicks = 0;
        entityData.set(DATA_CEREMONY, false);
        entityData.set(DATA_CRAWLING, false);
        entityData.set(DATA_TIER, Math.min(baseTierFromStage(), 2));
        clearMonsterForm();
        refreshDimensions();
        level().playSound(null, getX(), getY(), getZ(),
                EclipseSounds.DOLL_STEP.get(), SoundSource.NEUTRAL, 0.7f, 0.85f);
    }

    /** Takes her off the shrine and stops any ceremony. */
    public void releaseFromShrine() {
        atShrine = false;
        ceremonyTicks = 0;
        entityData.set(DATA_CEREMONY, false);
    }

    /**
     * Releases her from the shrine and clears the owner's saved "doll seated" flag.
     */
    private void clearShrineSeat() {
        releaseFromShrine();
        if (ownerId != null && level() instanceof ServerLevel serverLevel) {
            EclipseSavedData data = EclipseSavedData.get(serverLevel.getServer());
            data.state(ownerId).setShrineDollSeated(false);
            data.setDirty();
        }
    }

    private int ceremonyTicks;

    private void shrineTick() {
        getNavigation().stop();
        if (ceremonyTicks <= 0) {
            return;
        }
        ceremonyTicks--;
        // stare at the owner during the ceremony
        Player owner = ownerId != null ? level().getPlayerByUUID(ownerId) : null;
        if (owner != null) {
            double dx = owner.getX() - getX();
            double dz = owner.getZ() - getZ();
            float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
            setYRot(yaw);
            yBodyRot = yaw;
            setYHeadRot(yaw);
            double dy = owner.getEyeY() - getEyeY();
            double horiz = Math.sqrt(dx * dx + dz * dz);
            // Pitch is clamped to 60 degrees either way.
            setXRot(Mth.clamp(
                    (float) -(Mth.atan2(dy, horiz) * (180.0 / Math.PI)),
                    -60.0f, 60.0f));
        }
        if (ceremonyTicks == 0) {
            endCeremonyToDoll();
        }
    }

    @Override
    protected boolean isImmobile() {
        return super.isImmobile() || atShrine;
    }

    @Override
    public boolean isPushable() {
        return !atShrine && super.isPushable();
    }

    /**
     * The owner's ending, refreshed once a second.
     */
    public EclipseEnding cachedEnding() {
        return cachedEnding;
    }

    private void refreshCachedEnding() {
        if (ownerId != null && level() instanceof ServerLevel serverLevel) {
            cachedEnding = EclipseSavedData.get(serverLevel.getServer()).state(ownerId).ending();
        }
    }

    private void huntTick() {
        // the skinwalker form has its own hunt
        if (isSkinwalker()) {
            skinwalkerHuntTick();
            return;
        }
        Player owner = ownerId != null ? level().getPlayerByUUID(ownerId) : null;
        if (owner == null) {
            return;
        }
        if (owner.isCreative() || owner.isSpectator()) {
            return;
        }

        // a withdrawal overrides the whole hunt
        if (withdrawTicks > 0) {
            withdrawTick(owner);
            return;
        }

        antiTrapTick(owner, distanceToSqr(owner));
        // always facing the owner
        double dx = owner.getX() - getX();
        double dz = owner.getZ() - getZ();
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        setYHeadRot(yaw);
        getLookControl().setLookAt(owner.getX(), owner.getEyeY(), owner.getZ(), 90f, 90f);

        double distSq = distanceToSqr(owner);

        if (wardCooldown > 0) {
            wardCooldown--;
        }
        if (wardStunTicks > 0) {
            wardStunTicks--;
            getNavigation().stop();
            // Drift happens only in the first 40 ticks of a stun longer than 80.
            if (wardStunTicks > 80 && tickCount % 4 == 0) {
                // early in the stun she drifts backward
                Vec3 back = position().subtract(owner.position());
                if (back.lengthSqr() > 1.0e-4) {
                    back = back.normalize().scale(0.05);
                    setDeltaMovement(back.x, getDeltaMovement().y, back.z);
                }
            }
            return;
        }
        if (lungeCooldown > 0) {
            lungeCooldown--;
        }
        if (lungeWindup > 0) {
            getNavigation().stop();
            lungeWindup--;
            if (lungeWindup == 0) {
                Vec3 to = new Vec3(owner.getX() - getX(), 0.0, owner.getZ() - getZ());
                if (to.lengthSqr() > 1.0e-4) {
                    // The lunge sets a fixed launch of 1.15 horizontal and 0.42 upward.
                    to = to.normalize().scale(1.15);
                    setDeltaMovement(to.x, 0.42, to.z);
                    needsSync = true;
                }
            }
        } else if (distSq > 10.0 * 10.0 && entityData.get(DATA_AGITATION) < AGITATION_MONSTER) {
            // far: stalk upright
            if (isCrawlingMode() && canStandHere()) {
                entityData.set(DATA_CRAWLING, false);
            }
            stalkTick(owner, distSq);
        } else {
            // close (or fully agitated): drop to a crawl and chase
            if (!isCrawlingMode()) {
                entityData.set(DATA_CRAWLING, true);
                level().playSound(null, getX(), getY(), getZ(),
                        EclipseSounds.DOLL_SCREAM.get(), SoundSource.HOSTILE, 1.1f, 1.0f);
            }
            if (tickCount % 5 == 0) {
                double speed = 1.2 + 0.35 * fury();
                // the flashlight in her face slows the chase
                if (isBeamedInTheFace(owner)) {
                    speed *= 0.55;
                }
                getNavigation().moveTo(owner, speed);
            }
            // lunge from a few blocks away, after a short windup
            if (lungeCooldown == 0 && distSq < 7.0 * 7.0 && distSq > 5.0 && hasLineOfSight(owner)
                    && !isBeamedInTheFace(owner)) {
                lungeWindup = 10;
                level().playSound(null, getX(), getY(), getZ(),
                        EclipseSounds.DOLL_LUNGE.get(), SoundSource.HOSTILE, 0.7f, 1.0f);
                // The cooldown falls from 85 ticks at no fury to 35 at full fury.
                lungeCooldown = 85 - (int) (50 * fury());
            }
        }

        // The strike cooldown returns before the jump, stuck check and smash, so those only run
        // when she could strike.
        if (attackCooldown > 0) {
            attackCooldown--;
            return;
        }

        boolean engaged = distSq <= 10.0 * 10.0 || entityData.get(DATA_AGITATION) >= AGITATION_MONSTER;
        if (highJumpCooldown > 0) {
            highJumpCooldown--;
        }
        double dyUp = owner.getY() - getY();
        double horizSq = dx * dx + dz * dz;
        // high jump when the owner is 2.5-12 blocks above and close horizontally
        if (engaged && highJumpCooldown == 0 && onGround() && !departing
                && dyUp >= 2.5 && dyUp <= 12.0 && horizSq < 7.0 * 7.0) {
            Vec3 dir = new Vec3(dx, 0.0, dz);
            dir = dir.lengthSqr() > 1.0e-4 ? dir.normalize() : Vec3.ZERO;
            // Worked example: an owner 4 blocks up gives 0.62 + 0.44 = 1.06; the cap 1.18 applies
            // above about 5.1 blocks.
            double vy = Math.min(1.18, 0.62 + 0.11 * dyUp);
            setDeltaMovement(dir.x * 0.5, vy, dir.z * 0.5);
            needsSync = true;
            airborneFromJump = true;
            jumpAirTicks = 0;
            highJumpCooldown = 70;
            triggerAnim("base", formTrigger("smash"));
            level().playSound(null, getX(), getY(), getZ(),
                    EclipseSounds.DOLL_LUNGE.get(), SoundSource.HOSTILE, 0.6f, 1.1f);
        }

        if (smashCooldown > 0) {
            smashCooldown--;
        }
        if (tickCount % 20 == 0) {
            boolean noProgress = position().distanceToSqr(lastHuntPos) < 0.35;
            // Two consecutive seconds moving less than about 0.6 blocks while more than 3 blocks
            // away counts as stuck.
            stuckTicks = engaged && noProgress && distSq > 9.0 ? stuckTicks + 20 : 0;
            lastHuntPos = position();
        }
        // stuck, or close without line of sight: smash toward the owner
        if (engaged && smashCooldown == 0 && distSq < 240.0
                && (stuckTicks >= 40 || !hasLineOfSight(owner) && distSq < 6.0 * 6.0)
                && level() instanceof ServerLevel serverLevel
                && serverLevel.getGameRules().get(GameRules.MOB_GRIEFING)
                && smashToward(owner)) {
            smashCooldown = 30;
        }

        // Reach is half of each width plus 2.8 blocks.
        double reach = getBbWidth() * 0.5 + owner.getBbWidth() * 0.5 + 2.8;
        if (distSq <= reach * reach && hasLineOfSight(owner)) {
            // Damage runs from 5 at no fury to 11 at full fury.
            owner.hurt(damageSources().mobAttack(this), 5.0F + 6.0F * fury());
            swing(InteractionHand.MAIN_HAND);
            triggerAnim("base", formTrigger("attack"));
            Vec3 pull = new Vec3(-dx, 0.0, -dz);
            if (pull.lengthSqr() > 1.0e-4) {
                pull = pull.normalize().scale(0.45);
                owner.push(pull.x, 0.28, pull.z);
            }
            level().playSound(null, getX(), getY(), getZ(),
                    EclipseSounds.DOLL_IMPACT.get(), SoundSource.HOSTILE, 0.5f, 1.0f);
            attackCooldown = 30;
        }
    }

    // ---- hunt timers --------------------------

    private int attackCooldown;
    private int stillTimer;
    private int lungeCooldown;
    /** Lunge windup: she stands still for these ticks, then leaps at the owner. */
    private int lungeWindup;
    private int smashCooldown;
    /** Ticks without progress while engaged. */
    private int stuckTicks;

    /** Position sampled once a second to detect a blocked chase. */
    private Vec3 lastHuntPos = Vec3.ZERO;

    private int highJumpCooldown;

    /** She is in the air from a high jump; air time is counted, not sensed. */
    private boolean airborneFromJump;
    private int jumpAirTicks;
    private int wardStunTicks;
    private int wardCooldown;
    /** Classic stalking: 0 hold, 1 step toward the owner. */
    private int stalkMode;
    private int stalkTimer;
    private int relocateCooldown;
    /** Play the sting the next time she is seen after relocating. */
    private boolean stingOnSeen;

    private void skinwalkerHuntTick() {
        Player owner = ownerId != null ? level().getPlayerByUUID(ownerId) : null;
        if (owner == null || owner.isCreative() || owner.isSpectator()) {
            menaceDecay();
            entityData.set(DATA_STILL, false);
            return;
        }
        if (wardCooldown > 0) {
            wardCooldown--;
        }
        if (wardStunTicks > 0) {
            menaceDecay();
            wardStunTicks--;
            holdStill();
            entityData.set(DATA_STILL, true);
            if (wardStunTicks > 80 && tickCount % 4 == 0) {
                Vec3 back = position().subtract(owner.position());
                if (back.lengthSqr() > 1.0e-4) {
                    back = back.normalize().scale(0.05);
                    setDeltaMovement(back.x, getDeltaMovement().y, back.z);
                }
            }
            return;
        }
        double distSq = distanceToSqr(owner);
        menaceTick(owner, distSq);

        antiTrapTick(owner, distSq);
        // a withdrawing doll does nothing else
        if (withdrawTicks > 0) {
            withdrawTick(owner);
            return;
        }

        // she avoids water unless she is already in deep water
        setPathfindingMalus(PathType.WATER, deepWater(blockPosition()) ? 8.0f : -1.0f);

        rememberWhereYouWere(owner, distSq);
        if (seekTicks > 0) {
            seekTick();
            return;
        }

        // a probe in progress owns the tick
        if (searchTarget != null || searchHold > 0) {
            searchTick(owner);
            return;
        }
        if (rushPhase > 0) {
            rushTick(owner, distSq);
            return;
        }
        if (rushCooldown > 0) {
            rushCooldown--;
        }

        // Changing band restarts it in the hold phase.
        int nowBand = bandFor(distSq);
        if (nowBand != band) {
            band = nowBand;
            bandTimer = 0;
            bandMoving = false;
        }

        faceOwnerWithHead(owner);

        if (attackCooldown > 0) {
            attackCooldown--;
        }
        if (lungeCooldown > 0) {
            lungeCooldown--;
        }
        if (highJumpCooldown > 0) {
            highJumpCooldown--;
        }
        if (smashCooldown > 0) {
            smashCooldown--;
        }
        // a lunge windup or pending smash is finished before the band acts
        if (lungeWindup > 0) {
            holdStill();
            entityData.set(DATA_STILL, true);
            lungeWindup--;
            if (lungeWindup == 0) {
                Vec3 to = new Vec3(owner.getX() - getX(), 0.0, owner.getZ() - getZ());
                if (to.lengthSqr() > 1.0e-4) {
                    to = to.normalize().scale(1.15);
                    setDeltaMovement(to.x, 0.42, to.z);
                    needsSync = true;
                }
            }
        } else if (smashHold > 0) {
            holdStill();
            entityData.set(DATA_STILL, true);
            if (--smashHold == 0) {
                smashToward(owner);
                smashCooldown = undergroundHere() ? 45 : 30;
            }
        } else {
        switch (band) {
            case BAND_WATCH ->
                watchTick(owner, distSq);          // 16-40 blocks
            case BAND_APPROACH ->
                approachTick(owner);     // 8-16 blocks
            case BAND_ENGAGE ->
                engageTick(owner);       // within 8 blocks
            default ->
                absentTick(owner);       // beyond 40 blocks
        }
        }

        // high jump toward an owner 2.5-12 blocks above
        boolean engaged = band >= BAND_APPROACH;
        double dx = owner.getX() - getX();
        double dz = owner.getZ() - getZ();
        double dyUp = owner.getY() - getY();
        double horizSq = dx * dx + dz * dz;
        if (engaged && highJumpCooldown == 0 && onGround() && !departing
                && dyUp >= 2.5 && dyUp <= 12.0 && horizSq < 7.0 * 7.0) {
            Vec3 dir = new Vec3(dx, 0.0, dz);
            dir = dir.lengthSqr() > 1.0e-4 ? dir.normalize() : Vec3.ZERO;
            double vy = Math.min(1.18, 0.62 + 0.11 * dyUp);
            setDeltaMovement(dir.x * 0.5, vy, dir.z * 0.5);
            needsSync = true;
            airborneFromJump = true;
            jumpAirTicks = 0;
            highJumpCooldown = 70;
            triggerAnim("base", formTrigger("smash"));
            level().playSound(null, getX(), getY(), getZ(),
                    EclipseSounds.DOLL_LUNGE.get(), SoundSource.HOSTILE, 0.6f, 1.1f);
        }
        // lunge only when engaged and a few blocks away
        if (band == BAND_ENGAGE && lungeCooldown == 0 && lungeWindup == 0
                && distSq < 7.0 * 7.0 && distSq > 5.0 && hasLineOfSight(owner) && !isBeamedInTheFace(owner)) {
            lungeWindup = 10;
            level().playSound(null, getX(), getY(), getZ(),
                    EclipseSounds.DOLL_LUNGE.get(), SoundSource.HOSTILE, 0.7f, 1.0f);
            lungeCooldown = 85 - (int) (50 * fury());
        }

        // blocked-path smashing
        if (tickCount % 20 == 0) {
            boolean noProgress = position().distanceToSqr(lastHuntPos) < 0.35;
            stuckTicks = engaged && noProgress && distSq > 9.0 ? stuckTicks + 20 : 0;
            lastHuntPos = position();
        }
        // The skinwalker telegraphs a smash first and only while budget remains, unlike the
        // classic form's immediate smash.
        if (engaged && smashCooldown == 0 && smashHold == 0 && smashBudget > 0
                && distSq < 16.0 * 16.0 && (stuckTicks >= 40
                        || (!hasLineOfSight(owner) && distSq < 8.0 * 8.0))
                && level() instanceof ServerLevel serverLevel && serverLevel.getGameRules().get(GameRules.MOB_GRIEFING)) {
            // telegraph first; the smash lands when smashHold runs out
            smashHold = undergroundHere() ? 45 : 30;
            triggerAnim("base", formTrigger("smash"));
            level().playSound(null, getX(), getY() + 1.5, getZ(),
                    EclipseSounds.DOLL_IMPACT.get(), SoundSource.HOSTILE, 0.8f, 0.75f);
        }

        if (attackCooldown > 0) {
            return;    // the cooldown is decremented above; this only gates the strike
        }
        double reach = getBbWidth() * 0.5 + owner.getBbWidth() * 0.5 + 2.8;
        if (distSq <= reach * reach && hasLineOfSight(owner)) {
            owner.hurt(damageSources().mobAttack(this), 5.0F + 6.0F * fury());
            swing(InteractionHand.MAIN_HAND);
            triggerAnim("base", formTrigger("attack"));
            Vec3 pull = new Vec3(-dx, 0.0, -dz);
            if (pull.lengthSqr() > 1.0e-4) {
                pull = pull.normalize().scale(0.45);
                owner.push(pull.x, 0.28, pull.z);
            }
            level().playSound(null, getX(), getY(), getZ(),
                    EclipseSounds.DOLL_IMPACT.get(), SoundSource.HOSTILE, 0.5f, 1.0f);
            attackCooldown = 30;
        }
    }

    private int bandFor(double distSq) {
        if (distSq > 40.0 * 40.0) {
            return BAND_ABSENT;
        }
        if (distSq > 16.0 * 16.0) {
            return BAND_WATCH;
        }
        if (distSq > 8.0 * 8.0) {
            return BAND_APPROACH;
        }
        return BAND_ENGAGE;
    }

    private void faceOwnerWithHead(Player owner) {
        double dx = owner.getX() - getX();
        double dz = owner.getZ() - getZ();
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        setYHeadRot(yaw);
        getLookControl().setLookAt(owner.getX(), owner.getEyeY(), owner.getZ(), 90f, 90f);
    }

    private void holdStill() {
        getNavigation().stop();
        // only horizontal motion is zeroed, so gravity still applies
        setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
    }
    /** Below y=50 with no sky above. */
    private boolean undergroundHere() {
        return getY() < 50.0 && !level().canSeeSky(blockPosition());
    }

    /** Fluid at this position and the one above. */
    private boolean deepWater(BlockPos pos) {
        return !level().getFluidState(pos).isEmpty() && !level().getFluidState(pos.above()).isEmpty();
    }

    /** Movement speed, slowed by the flashlight, a held light underground, or being underground. */
    private double paceFor(Player owner, double base) {
        double pace = base;
        if (isBeamedInTheFace(owner)) {
            pace *= 0.55;
        } else if (flinchingFromHeldLight(owner)) {
            pace *= 0.78;
        }
        if (undergroundHere()) {
            pace *= 0.75;
        }
        return pace;
    }

    /** Underground, a torch or lantern in the owner's hands slows her. */
    private boolean flinchingFromHeldLight(Player owner) {
        if (!undergroundHere()) {
            return false;
        }
        return heldLight(owner.getMainHandItem()) || heldLight(owner.getOffhandItem());
    }

    private boolean heldLight(ItemStack stack) {
        return stack.is(Items.TORCH)
                || stack.is(Items.SOUL_TORCH)
                || stack.is(Items.LANTERN)
                || stack.is(Items.SOUL_LANTERN);
    }

    /** Paths toward the target every fifth tick; never into deep water. */
    private void moveToward(Vec3 target, double speed) {
        if (target == null) {
            return;
        }
        // A target in deep water stops her instead of pathing into it.
        if (deepWater(BlockPos.containing(target))) {
            holdStill();
            return;
        }
        if (tickCount % 5 != 0) {
            return;
        }
        getNavigation().moveTo(target.x, target.y, target.z, speed);
    }

    /** The owner's position, or with memory hunting the last known one. */
    private Vec3 huntTarget(Player owner) {
        if (!memoryHunt) {
            return owner.position();
        }
        return lastKnownPos != null ? lastKnownPos : owner.position();
    }

    private void absentTick(Player owner) {
        entityData.set(DATA_STILL, false);
        if (--absentStepTimer <= 0) {
            // One footstep every 200 to 500 ticks.
            absentStepTimer = 200 + getRandom().nextInt(301);
            level().playSound(null, getX(), getY(), getZ(),
                    EclipseSounds.DOLL_STEP.get(), SoundSource.HOSTILE, 3.0f, 0.6f);
        }
        moveToward(huntTarget(owner), paceFor(owner, 0.5));
    }

    /** Short steps between long holds; may relocate while unseen or start a rush while holding. */
    private void watchTick(Player owner, double distSq) {
        relocateWhileUnseen(owner, distSq);
        if (--bandTimer <= 0) {
            bandMoving = !bandMoving;
            // Steps last 20-30 ticks and holds 80-280 ticks.
            bandTimer = bandMoving ? 20 + getRandom().nextInt(11) : 80 + getRandom().nextInt(201);
        }
        if (bandMoving) {
            entityData.set(DATA_STILL, false);
            moveToward(huntTarget(owner), paceFor(owner, 0.45));
        } else {
            holdStill();
            entityData.set(DATA_STILL, true);
            tryRush(owner);
        }
    }

    private void approachTick(Player owner) {
        if (isCrawlingMode() && canStandHere()) {
            entityData.set(DATA_CRAWLING, false);
        }
        if (--bandTimer <= 0) {
            bandMoving = !bandMoving;
            // Steps last 40-70 ticks and holds 30-60 ticks.
            bandTimer = bandMoving ? 40 + getRandom().nextInt(31) : 30 + getRandom().nextInt(31);
        }
        if (bandMoving) {
            entityData.set(DATA_STILL, false);
            moveToward(huntTarget(owner), paceFor(owner, 0.65));
        } else {
            holdStill();
            entityData.set(DATA_STILL, true);
        }
    }

    private void engageTick(Player owner) {
        entityData.set(DATA_STILL, false);
        if (!isCrawlingMode()) {
            entityData.set(DATA_CRAWLING, true);
            if (!screamedOnDrop) {
                screamedOnDrop = true;
                level().playSound(null, getX(), getY(), getZ(),
                        EclipseSounds.DOLL_SCREAM.get(), SoundSource.HOSTILE, 1.1f, 1.0f);
            }
        }
        moveToward(huntTarget(owner), paceFor(owner, 1.2 + 0.35 * fury()));
    }

    private void tryRush(Player owner) {
        // A rush starts only from a hold in the watch band and needs line of sight.
        if (rushCooldown <= 0 && rushPhase <= 0 && hasLineOfSight(owner)) {
            rushPhase = 1;
            rushTimer = 120;
            holdStill();
            entityData.set(DATA_STILL, true);
        }
    }

    /** Freeze, then sprint until the timer ends or she is within 16 blocks. */
    private void rushTick(Player owner, double distSq) {
        if (rushPhase == 1) {
            holdStill();
            entityData.set(DATA_STILL, true);
            if (--rushTimer <= 0) {
                rushPhase = 2;
                rushTimer = 32;
                entityData.set(DATA_STILL, false);
            }
            return;
        }
        faceOwnerWithHead(owner);
        // The sprint ends after 32 ticks or once she is within 16 blocks.
        if (--rushTimer > 0 && !(distSq <= 256.0)) {
            if (tickCount % 5 == 0) {
                Vec3 target = huntTarget(owner);
                if (target != null && !deepWater(BlockPos.containing(target))) {
                    getNavigation().moveTo(target.x, target.y, target.z, 2.2);
                }
            }
            return;
        }
        endRush();
    }

    private void endRush() {
        rushPhase = 0;
        rushTimer = 0;
        // Between rushes she waits 900 to 1800 ticks and restarts in a 120-tick hold of the watch
        // band.
        rushCooldown = 900 + getRandom().nextInt(901);
        holdStill();
        band = BAND_WATCH;
        bandMoving = false;
        bandTimer = 120;
        entityData.set(DATA_STILL, true);
    }

    /**
     * Updates where she knows you are. With memory hunting she only learns your position when
     * she sees or hears you, or after a long stale spell; otherwise she starts probing once she
     * reaches the last known spot.
     */
    private void rememberWhereYouWere(Player owner, double distSq) {
        if (!memoryHunt) {
            lastKnownPos = owner.position();
            lastKnownDir = knownMovementOf(owner);
            lastKnownAge = 0;
            return;
        }
        lastKnownAge++;
        // Noise is heard within 24 blocks: sprinting, swinging or being hurt.
        boolean noise = distSq < 576.0 && (owner.isSprinting() || owner.swinging || owner.hurtTime > 0);
        boolean seen = hasLineOfSight(owner);
        // After 600 stale ticks with no probe yet started she learns the position anyway.
        boolean valve = lastKnownAge >= 600 && searchProbes == 0;
        if (lastKnownPos != null && !noise && !valve && !seen) {
            if (seekTicks == 0 && searchTarget == null && searchHold == 0
                    && position().distanceToSqr(lastKnownPos) < 9.0) {
                beginProbe();
            }
            return;
        }
        if (seen) {
            seekTicks = 0;
        }
        lastKnownPos = owner.position();
        lastKnownDir = knownMovementOf(owner);
        lastKnownAge = 0;
        searchProbes = 0;
        searchTarget = null;
        searchHold = 0;
    }

    private static Vec3 knownMovementOf(Player owner) {
        return owner.getKnownMovement();
    }

    /** Picks a probe point 6-10 blocks from the last known spot, biased along your movement. */
    private void beginProbe() {
        if (lastKnownPos == null) {
            return;
        }
        // After three probes she gives up and wanders for 60 to 90 seconds.
        if (searchProbes >= 3) {
            searchTarget = null;
            searchHold = 0;
            seekTicks = 1200 + getRandom().nextInt(601);
            return;
        }
        searchProbes++;
        Vec3 bias = lastKnownDir == null ? Vec3.ZERO : lastKnownDir;
        // The movement bias has length 1.2, more than the unit random direction, so probes lean
        // toward where you were heading.
        bias = bias.horizontalDistanceSqr() < 1.0e-4 ? Vec3.ZERO : new Vec3(bias.x, 0.0, bias.z).normalize().scale(1.2);
        double angle = getRandom().nextDouble() * Math.PI * 2.0;
        Vec3 dir = new Vec3(Math.cos(angle), 0.0, Math.sin(angle)).add(bias);
        if (dir.horizontalDistanceSqr() < 1.0e-4) {
            dir = new Vec3(1.0, 0.0, 0.0);
        }
        dir = dir.normalize().scale(6.0 + getRandom().nextDouble() * 4.0);
        searchTarget = lastKnownPos.add(dir.x, 0.0, dir.z);
        searchHold = 0;
    }

    private void searchTick(Player owner) {
        if (searchHold > 0) {
            holdStill();
            entityData.set(DATA_STILL, true);
            if (--searchHold == 0) {
                searchTarget = null;
                beginProbe();
            }
            return;
        }
        if (searchTarget == null) {
            beginProbe();
            return;
        }
        if (position().distanceToSqr(searchTarget) < 4.0) {
            searchHold = 60 + getRandom().nextInt(21);
            holdStill();
            entityData.set(DATA_STILL, true);
            return;
        }
        entityData.set(DATA_STILL, false);
        moveToward(searchTarget, paceFor(owner, 0.55));
    }

    /** Wanders randomly; when it ends she forgets the last known position. */
    private void seekTick() {
        entityData.set(DATA_STILL, false);
        if (--seekTicks <= 0) {
            seekTicks = 0;
            searchProbes = 0;
            lastKnownPos = null;
            // Set to 500 so the 600-tick stale threshold refreshes the position after about five
            // more seconds.
            lastKnownAge = 500;
            return;
        }
        if (tickCount % 60 == 0) {
            double angle = getRandom().nextDouble() * Math.PI * 2.0;
            double r = 8.0 + getRandom().nextDouble() * 6.0;
            getNavigation().moveTo(getX() + Math.cos(angle) * r, getY(), getZ() + Math.sin(angle) * r, 0.4);
        }
    }

    private void menaceDecay() {
        // Menace decays at half the rate it grows.
        if (menace > 0 && tickCount % 2 == 0) {
            menace--;
        }
    }

    private void menaceTick(Player owner, double distSq) {
        if (distSq < 256.0 && hasLineOfSight(owner)) {
            menace++;
        } else {
            menaceDecay();
        }
        if (menace >= MENACE_LIMIT && withdrawTicks == 0) {
            // At the limit she withdraws 30-40 blocks for one to two minutes.
            beginWithdraw(owner, 30.0 + getRandom().nextDouble() * 10.0, 1200 + getRandom().nextInt(1201));
        }
    }

    /** If you stay within 6 blocks of her in the same spot for 30 seconds, she withdraws. */
    private void antiTrapTick(Player owner, double distSq) {
        Vec3 here = owner.position();
        // You count as in the same spot while within 3 blocks of the anchor.
        if (cornerAnchor == null || here.distanceToSqr(cornerAnchor) > 9.0) {
            cornerAnchor = here;
            cornerTicks = 0;
            return;
        }
        // The trap only counts while you are within 6 blocks of her.
        if (distSq >= 36.0) {
            cornerTicks = 0;
            return;
        }
        if (++cornerTicks >= 600) {
            beginWithdraw(owner, 20.0, 1200);
            // The skinwalker also wanders for a minute after being trapped.
            if (isSkinwalker()) {
                seekTicks = 1200;
            }
            cornerTicks = 0;
            cornerAnchor = null;
        }
    }

    private void beginWithdraw(Player owner, double distance, int ticks) {
        Vec3 away = position().subtract(owner.position());
        if (away.horizontalDistanceSqr() < 1.0e-4) {
            away = new Vec3(1.0, 0.0, 0.0);
        }
        away = new Vec3(away.x, 0.0, away.z).normalize().scale(distance);
        withdrawTarget = position().add(away.x, 0.0, away.z);
        withdrawTicks = ticks;
        menace = 0;
        band = BAND_ABSENT;
        lungeWindup = 0;
        smashHold = 0;
        rushPhase = 0;
        holdStill();
        entityData.set(DATA_STILL, false);
        if (isCrawlingMode() && canStandHere()) {
            entityData.set(DATA_CRAWLING, false);
        }
    }

    private void withdrawTick(Player owner) {
        menaceDecay();
        if (--withdrawTicks <= 0) {
            withdrawTicks = 0;
            withdrawTarget = null;
            cornerTicks = 0;
            cornerAnchor = null;
            return;
        }
        if (withdrawTarget != null && tickCount % 10 == 0) {
            if (position().distanceToSqr(withdrawTarget) > 9.0) {
                getNavigation().moveTo(withdrawTarget.x, withdrawTarget.y, withdrawTarget.z, 0.9);
            } else {
                withdrawTarget = null;
            }
        }
    }

    /** While you look away she may reappear elsewhere; the sting plays when you see her again. */
    private void relocateWhileUnseen(Player owner, double distSq) {
        if (relocateCooldown > 0) {
            relocateCooldown--;
        }
        Vec3 toHer = position().subtract(owner.position());
        // 784 is 28 blocks squared; the sting needs you to look within about 57 degrees of her.
        if (stingOnSeen && distSq < 784.0 && toHer.lengthSqr() > 1.0e-4
                && owner.getLookAngle().dot(toHer.normalize()) > 0.55 && owner.hasLineOfSight(this)) {
            stingOnSeen = false;
            level().playSound(null, getX(), getY(), getZ(),
                    EclipseSounds.DOLL_STING.get(), SoundSource.HOSTILE, 0.9f, 1.0f);
        }
        // Relocation needs more than 14 blocks of distance, her behind you, and a one-in-four roll
        // each tick.
        if (relocateCooldown == 0 && distSq > 196.0 && toHer.lengthSqr() > 1.0e-4
                && owner.getLookAngle().dot(toHer.normalize()) < -0.15 && getRandom().nextInt(4) == 0
                && relocateAround(owner)) {
            relocateCooldown = 400 + getRandom().nextInt(500);
            bandMoving = false;
            bandTimer = 80 + getRandom().nextInt(120);
            stingOnSeen = true;
        }
    }

    /** Within 8 blocks she darkens the owner's vision every 15 seconds. */
    private void dreadTick() {
        if (scareCooldown > 0) {
            scareCooldown--;
            return;
        }
        Player owner = ownerId != null ? level().getPlayerByUUID(ownerId) : null;
        if (owner != null && distanceToSqr(owner) < 64.0) {
            owner.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 140, 0));
            level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                    EclipseSounds.DOLL_HEARTBEAT.get(), SoundSource.HOSTILE, 0.6f, 1.0f);
            // Darkness repeats every 300 ticks, fifteen seconds.
            scareCooldown = 300;
        }
    }

    /** Classic far stalking: relocate while unseen, otherwise alternate short steps and holds. */
    private void stalkTick(Player owner, double distSq) {
        if (relocateCooldown > 0) {
            relocateCooldown--;
        }
        Vec3 toHer = position().subtract(owner.position());
        if (stingOnSeen && distSq < 784.0 && toHer.lengthSqr() > 1.0e-4
                && owner.getLookAngle().dot(toHer.normalize()) > 0.55 && owner.hasLineOfSight(this)) {
            stingOnSeen = false;
            level().playSound(null, getX(), getY(), getZ(),
                    EclipseSounds.DOLL_STING.get(), SoundSource.HOSTILE, 0.9f, 1.0f);
        }
        if (relocateCooldown == 0 && distSq > 196.0 && toHer.lengthSqr() > 1.0e-4
                && owner.getLookAngle().dot(toHer.normalize()) < -0.15 && getRandom().nextInt(4) == 0
                && relocateAround(owner)) {
            relocateCooldown = 400 + getRandom().nextInt(500);
            stalkMode = 0;
            stalkTimer = 80 + getRandom().nextInt(120);
            stingOnSeen = true;
            return;
        }
        if (--stalkTimer <= 0) {
            if (stalkMode == 0) {
                stalkMode = 1;
                stalkTimer = 16 + getRandom().nextInt(10);
            } else {
                stalkMode = 0;
                stalkTimer = 60 + getRandom().nextInt(160);
            }
        }
        if (stalkMode == 1) {
            if (tickCount % 5 == 0) {
                getNavigation().moveTo(owner, 0.8);
            }
        } else {
            getNavigation().stop();
        }
    }

    /** Teleports her 10-18 blocks from the owner, somewhere outside their view. */
    private boolean relocateAround(Player owner) {
        boolean openSky = level().canSeeSky(owner.blockPosition());
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = getRandom().nextDouble() * Math.PI * 2.0;
            double r = 10.0 + getRandom().nextDouble() * 8.0;
            double x = owner.getX() + Math.cos(angle) * r;
            double z = owner.getZ() + Math.sin(angle) * r;
            Vec3 dir = new Vec3(x - owner.getX(), 0.0, z - owner.getZ()).normalize();
            // Points within about 78 degrees of your view are skipped.
            if (owner.getLookAngle().dot(dir) > 0.2) {
                continue;
            }
            BlockPos ground;
            if (openSky) {
                ground = level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        BlockPos.containing(x, getY(), z));
                // Under open sky a spot more than 8 blocks above or below you is rejected.
                if (Math.abs(ground.getY() - owner.getY()) > 8.0) {
                    continue;
                }
            } else {
                ground = undergroundFooting(x, z, owner.getY());
                if (ground == null) {
                    continue;
                }
            }
            if (level().getFluidState(ground.below()).isEmpty() && level().getFluidState(ground).isEmpty()
                    && level().noCollision(this, getDimensions(Pose.STANDING).makeBoundingBox(x, ground.getY(), z))) {
                getNavigation().stop();
                teleportTo(x, ground.getY(), z);
                return true;
            }
        }
        return false;
    }

    /** Finds an air block on a sturdy floor within 6 blocks above or below the player's height. */
    private BlockPos undergroundFooting(double x, double z, double playerY) {
        int cx = Mth.floor(x);
        int cz = Mth.floor(z);
        for (int dy = 0; dy <= 6; dy++) {
            // Checks the player's height first, then alternates one above and one below.
            for (int sign = 1; sign >= -1; sign -= 2) {
                if (dy == 0 && sign < 0) {
                    continue;
                }
                int y = Mth.floor(playerY) + dy * sign;
                BlockPos p = new BlockPos(cx, y, cz);
                if (level().getBlockState(p.below()).isFaceSturdy(level(), p.below(), Direction.UP)
                        && level().getBlockState(p).isAir()) {
                    return p;
                }
            }
        }
        return null;
    }

    private boolean smashToward(Player owner) {
        Vec3 dir = new Vec3(owner.getX() - getX(), 0.0, owner.getZ() - getZ());
        if (dir.lengthSqr() < 1.0e-4) {
            return false;
        }
        dir = dir.normalize();
        BlockPos base = BlockPos.containing(getX() + dir.x, getY(), getZ() + dir.z);
        // the crawling skinwalker breaks the two lowest blocks; otherwise head height first
        int[] order = isSkinwalker() && isCrawlingMode() ? new int[]{0, 1} : new int[]{1, 0, 2};
        int broken = 0;
        for (int dy : order) {
            BlockPos pos = base.above(dy);
            BlockState stateAt = level().getBlockState(pos);
            if (mayBreak(pos, stateAt)) {
                if (breakOne(pos)) {
                    if (++broken >= 2) {
                        break; // at most two blocks per smash
                    }
                } else {
                    break;
                }
            }
        }
        if (broken > 0) {
            triggerAnim("base", formTrigger("smash"));
            level().playSound(null, getX(), getY() + 1.5, getZ(),
                    EclipseSounds.DOLL_IMPACT.get(), SoundSource.HOSTILE, 0.8f, 0.9f);
        }
        return broken > 0;
    }

    private void onBecameMonster() {
        Player owner = ownerId != null ? level().getPlayerByUUID(ownerId) : null;
        if (owner != null && distanceToSqr(owner) < 32.0 * 32.0) {
            // the scare beat: darkness + the roar
            owner.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200, 0));
            level().playSound(null, getX(), getY(), getZ(),
                    EclipseSounds.DOLL_ROAR.get(), SoundSource.HOSTILE, 0.45f, 0.9f);
        }
        triggerAnim("base", formTrigger("scream"));
        // The first darkness from dreadTick waits 200 ticks after the turn.
        scareCooldown = 200;
    }

    /** Records an important memory for her owner; false if the owner is not online here. */
    boolean rememberEvent(String id, String subjectKey, double weight) {
        if (ownerId == null || !(level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        Player owner = serverLevel.getPlayerByUUID(ownerId);
        if (!(owner instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        long day = serverLevel.getOverworldClockTime() / 24000L;
        MemoryManager.record(serverPlayer, EclipseSavedData.get(serverLevel.getServer()),
                id, MemoryCategory.IMPORTANT, subjectKey, day, weight);
        return true;
    }

    /** An occasional seam creak while she is angry. */
    private void angryCue() {
        if (getRandom().nextInt(4) != 0) {
            return;
        }
        level().playSound(null, getX(), getY(), getZ(),
                EclipseSounds.DOLL_SEAM.get(), SoundSource.NEUTRAL, 0.5f, 1.0f);
    }

    private int baseTierFromStage() {
        if (ownerId == null || !(level() instanceof ServerLevel serverLevel)) {
            return 0;
        }
        // Stages map to a base tier; only OBSESSION reaches 3 from stage alone.
        RelationshipStage stage = EclipseSavedData.get(serverLevel.getServer()).state(ownerId).relationship().stage();
        return switch (stage) {
            case DORMANT, OBSERVATION, RECOGNITION, COMMUNICATION, FAMILIARITY, TRUST -> 0;
            case ATTACHMENT, DEPENDENCE -> 1;
            case CONFUSION -> 2;
            case OBSESSION -> 3;
        };
    }

    private void applyMonsterForm() {
        // the form and hunt settings are read from config on the server when she turns
        if (!level().isClientSide()) {
            // The form is fixed when she turns, so a later config change does not alter a doll
            // already turned.
            entityData.set(DATA_SKINWALKER, EclipseConfig.skinwalkerForm());
            memoryHunt = EclipseConfig.undergroundPursuit();
            // a fresh demolition budget each night
            smashBudget = SMASH_BUDGET_PER_NIGHT;
            resetSkinwalkerState();
        }
        addMod(Attributes.MOVEMENT_SPEED, OBSESSION_SPEED, 0.05, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addMod(Attributes.ATTACK_DAMAGE, OBSESSION_DAMAGE, 6.0, AttributeModifier.Operation.ADD_VALUE);
        addMod(Attributes.STEP_HEIGHT, OBSESSION_STEP, 0.4, AttributeModifier.Operation.ADD_VALUE);
    }

    private void clearMonsterForm() {
        removeMod(Attributes.MOVEMENT_SPEED, OBSESSION_SPEED);
        removeMod(Attributes.ATTACK_DAMAGE, OBSESSION_DAMAGE);
        removeMod(Attributes.STEP_HEIGHT, OBSESSION_STEP);
        if (!level().isClientSide()) {
            entityData.set(DATA_SKINWALKER, false);
            entityData.set(DATA_STILL, false);
            // Water is avoided again in day form.
            setPathfindingMalus(PathType.WATER, 8.0f); // back to avoiding water
            resetSkinwalkerState();
        }
    }

    private void resetSkinwalkerState() {
        band = BAND_ABSENT;
        bandTimer = 0;
        bandMoving = false;
        absentStepTimer = 0;
        screamedOnDrop = false;
        lastKnownDir = null;
        rushCooldown = 400 + getRandom().nextInt(600);
        rushPhase = 0;
        rushTimer = 0;
        menace = 0;
        withdrawTicks = 0;
        lastKnownPos = null;
        lastKnownAge = 0;
        searchProbes = 0;
        searchTarget = null;
        searchHold = 0;
        seekTicks = 0;
        cornerTicks = 0;
        cornerAnchor = null;
        smashHold = 0;
    }

    private void addMod(Holder<Attribute> attr, Identifier id, double amount,
                        AttributeModifier.Operation op) {
        AttributeInstance inst = getAttribute(attr);
        if (inst != null) {
            // Modifiers are transient and keyed by id, so applying twice updates rather than
            // stacks them.
            inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    private void removeMod(Holder<Attribute> attr, Identifier id) {
        AttributeInstance inst = getAttribute(attr);
        if (inst != null) {
            inst.removeModifier(id);
        }
    }

    // ---- interaction --------

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // holding the notebook to her during the ceremony
        if (isCeremonyActive()
                && (player.getItemInHand(InteractionHand.MAIN_HAND).is(EclipseItems.NOTEBOOK.get())
                        || player.getItemInHand(InteractionHand.OFF_HAND).is(EclipseItems.NOTEBOOK.get()))) {
            if (!level().isClientSide() && player instanceof ServerPlayer serverPlayer) {
                ConfrontationDirector.onNotebookHeldToHer(this, serverPlayer);
            }
            return InteractionResult.SUCCESS;
        }
        // In monster form a notebook passes through; anything else adds 20 agitation and fails.
        if (getDistortionTier() >= 3) {
            // the monster only lets notebook use through; anything else agitates her
            if (player.getItemInHand(InteractionHand.MAIN_HAND).is(EclipseItems.NOTEBOOK.get())
                    || player.getItemInHand(InteractionHand.OFF_HAND).is(EclipseItems.NOTEBOOK.get())) {
                return InteractionResult.PASS;
            }
            if (!level().isClientSide()) {
                bumpAgitation(20);
                level().playSound(null, getX(), getY(), getZ(),
                        EclipseSounds.DOLL_IMPACT.get(), SoundSource.HOSTILE, 0.45f, 0.9f);
            }
            return InteractionResult.FAIL;
        }
        // a stranger may not pick her up
        if (hand == InteractionHand.MAIN_HAND && player.getItemInHand(hand).isEmpty()
                && ownerId != null && !ownerId.equals(player.getUUID())) {
            if (level().isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            refuseStranger(player);
            return InteractionResult.CONSUME;
        }
        // sneak with an empty hand: "stay here" / call her back
        if (hand == InteractionHand.MAIN_HAND && player.isShiftKeyDown()
                && player.getItemInHand(hand).isEmpty() && !atShrine) {
            if (level().isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            if (isLeavingOnErrand()) {
                sayTo(player, ERRAND_NO_ALREADY);
                return InteractionResult.CONSUME;
            }
            if (waiting) {
                callBack(player);
            } else {
                askToWait(player);
            }
            return InteractionResult.CONSUME;
        }
        // empty main hand: pick her up as an item
        if (hand == InteractionHand.MAIN_HAND && player.getItemInHand(hand).isEmpty()) {
            if (level().isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            if (atShrine) {
                clearShrineSeat();
            }
            cancelErrand();
            ItemStack doll = new ItemStack(EclipseItems.DOLL.get());
            DollItem.writeState(doll, ownerId, agitation, monsterTonight, nightDelay, fateDay);
            // A full inventory drops the item at the player.
            if (!player.addItem(doll)) {
                player.drop(doll, false);
            }
            level().playSound(null, getX(), getY(), getZ(),
                    EclipseSounds.DOLL_STEP.get(), SoundSource.NEUTRAL, 0.5f, 1.05f);
            discard();
            return InteractionResult.CONSUME;
        }
        return super.mobInteract(player, hand);
    }

    // ---- persistence ------------------------------------------------------
    // she never despawns

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        if (ownerId != null) {
            tag.store("Owner", UUIDUtil.CODEC, ownerId);
        }
        tag.putInt("Agitation", agitation);
        tag.putBoolean("Apparition", apparition);
        tag.putBoolean("MonsterTonight", monsterTonight);
        tag.putBoolean("Departing", departing);
        // tonight's fate and monster state survive a restart
        tag.putLong("FateDay", fateDay);
        tag.putInt("NightDelay", nightDelay);
        tag.putInt("Tier", entityData.get(DATA_TIER));
        tag.putBoolean("Crawling", entityData.get(DATA_CRAWLING));
        tag.putBoolean("Skinwalker", entityData.get(DATA_SKINWALKER));
        tag.putInt("WardStun", wardStunTicks);
        tag.putInt("WardCooldown", wardCooldown);
        tag.putInt("SmashBudget", smashBudget);
        tag.putBoolean("ScreamedOnDrop", screamedOnDrop);
        tag.putBoolean("AtShrine", atShrine);
        // waiting and its longing survive a relog
        tag.putBoolean("Waiting", waiting);
        if (waitPos != null) {
            tag.putLong("WaitPos", waitPos.asLong());
        }
        tag.putInt("Longing", longingTicks);
        tag.putBoolean("AchedOnce", achedOnce);
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        tag.read("Owner", UUIDUtil.CODEC).ifPresent(this::setOwnerId);
        agitation = tag.getIntOr("Agitation", 0);
        // a reloaded apparition gets only a short life before she leaves
        if (tag.getBooleanOr("Apparition", false)) {
            setApparition(true);
            apparitionLife = 100;        // 5 seconds
        }
        monsterTonight = tag.getBooleanOr("MonsterTonight", false);
        setDeparting(tag.getBooleanOr("Departing", false));
        fateDay = tag.getLongOr("FateDay", -1L);
        nightDelay = tag.getIntOr("NightDelay", 0);
        int savedTier = tag.getIntOr("Tier", 0);
        // restore the monster body right away
        if (savedTier >= 3 && !apparition) {
            entityData.set(DATA_TIER, 3);
            entityData.set(DATA_CRAWLING, tag.getBooleanOr("Crawling", false));
            applyMonsterForm();
            // The form she turned in is kept, not read again from config.
            entityData.set(DATA_SKINWALKER, tag.getBooleanOr("Skinwalker", isSkinwalker()));
            refreshDimensions();
        }
        wardStunTicks = tag.getIntOr("WardStun", 0);
        wardCooldown = tag.getIntOr("WardCooldown", 0);
        // A missing budget keeps whatever applyMonsterForm just set.
        smashBudget = tag.getIntOr("SmashBudget", smashBudget);
        screamedOnDrop = tag.getBooleanOr("ScreamedOnDrop", false);
        atShrine = tag.getBooleanOr("AtShrine", false);
        // A reload never resumes a ceremony.
        ceremonyTicks = 0;      // a reload never resumes a ceremony
        entityData.set(DATA_CEREMONY, false);
        setWaiting(tag.getBooleanOr("Waiting", false));
        waitPos = tag.getLong("WaitPos").map(BlockPos::of).orElse(null);
        longingTicks = tag.getIntOr("Longing", 0);
        achedOnce = tag.getBooleanOr("AchedOnce", false);
        if (waiting && waitPos == null) {
            waitPos = blockPosition();   // re-anchor where she stands
        }
        // seated at the shrine she is never a monster
        if (atShrine && savedTier >= 3) {
            entityData.set(DATA_TIER, Math.min(baseTierFromStage(), 2));
            entityData.set(DATA_CRAWLING, false);
            clearMonsterForm();
            refreshDimensions();
        }
    }

    // ---- targeting the owner ---------------

    static final class HuntOwnerGoal extends Goal {

        private final DollEntity doll;

        HuntOwnerGoal(DollEntity doll) {
            this.doll = doll;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            if (doll.getDistortionTier() < 3 || doll.getOwnerId() == null) {
                return false;
            }
            Player owner = doll.level().getPlayerByUUID(doll.getOwnerId());
            // The target drops as soon as the owner leaves, dies or she leaves tier 3.
            return owner != null && owner.isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            Player owner = doll.level().getPlayerByUUID(doll.getOwnerId());
            doll.setTarget(owner);
        }

        @Override
        public void stop() {
            doll.setTarget(null);
        }
    }
}
