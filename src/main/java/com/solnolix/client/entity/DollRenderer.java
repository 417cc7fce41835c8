package com.solnolix.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solnolix.client.EclipseSpeechSignal;
import com.solnolix.core.EclipseConstants;
import com.solnolix.entity.doll.DollEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Renders the doll. Below tier 3 the doll model is drawn with one of three idle textures chosen
 * by {@code displayAgitation}, with a blink frame on the calmest face. From tier 3 the monster is
 * drawn through {@link MonsterGeoRenderer}.
 */
public class DollRenderer extends MobRenderer<DollEntity, DollRenderState, DollModel> {

    /**
     * Index is the agitation face, 0 calmest to 2 most agitated; getTextureLocation clamps into
     * this range.
     */
    private static final Identifier[] TEXTURES = {
            EclipseConstants.id("textures/entity/doll/doll_0.png"),
            EclipseConstants.id("textures/entity/doll/doll_1.png"),
            EclipseConstants.id("textures/entity/doll/doll_2.png")};
    /**
     * Stands in for doll_0 only, never for the agitated faces.
     */
    private static final Identifier BLINK = EclipseConstants.id("textures/entity/doll/doll_0_blink.png");
    /** tier 3: the monster texture, used when the doll model draws at that tier. */
    private static final Identifier MONSTER = EclipseConstants.id("textures/entity/doll/monster.png");
    /** Draws tier 3 through GeckoLib. */
    private final MonsterGeoRenderer monsterRenderer;

    public DollRenderer(EntityRendererProvider.Context context) {
        super(context, new DollModel(context.bakeLayer(DollModel.LAYER)), 0.28f);
        this.monsterRenderer = new MonsterGeoRenderer(context);
    }

    @Override
    public DollRenderState createRenderState() {
        return new DollRenderState();
    }

    @Override
    public void extractRenderState(DollEntity entity, DollRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.distortionTier = entity.getDistortionTier();
        state.displayAgitation = entity.getDisplayAgitation();
        // Cycle of 84 ticks; the id times 37 offsets each doll so two dolls side by side do not
        // blink together. Example: id 2 at tick 100 gives (100 + 74) % 84 = 6.
        state.blinkPhase = (entity.tickCount + entity.getId() * 37) % 84;
        // Carried to the model so the attack swing happens in-model.
        state.attackTime = entity.getAttackAnim(partialTick);
        // Head lean toward the speaker, applied in-model.
        state.listenTilt = EclipseSpeechSignal.listenTilt();
        // tier 3: the GeckoLib render state; null below tier 3.
        state.monsterRenderState = state.distortionTier >= 3
                ? this.monsterRenderer.createRenderState(entity, partialTick) : null;
    }

    @Override
    public void submit(DollRenderState state, PoseStack poseStack,
                       SubmitNodeCollector submitNodeCollector, CameraRenderState camera) {
        // Both checks are needed: a tier read at 3 with no GeckoLib state falls through to the
        // doll model rather than drawing nothing.
        if (state.distortionTier >= 3 && state.monsterRenderState != null) {
            this.monsterRenderer.submit(state.monsterRenderState, poseStack, submitNodeCollector, camera);
            return;
        }
        // Tiers 0-2, or tier 3 without a GeckoLib state, take the vanilla path.
        super.submit(state, poseStack, submitNodeCollector, camera);
    }

    /**
     * Must match the two shadow sizes passed to the constructors, 0.28 here and 0.9 in
     * MonsterGeoRenderer.
     */
    @Override
    protected float getShadowRadius(DollRenderState state) {
        // tier 3: the monster's larger shadow; before that: the doll's own small disc.
        return state.distortionTier >= 3 ? 0.9f : 0.28f;
    }

    @Override
    protected void scale(DollRenderState state, PoseStack poseStack) {
        // tier 3 only gets here when no GeckoLib state was built.
        if (state.distortionTier >= 3) {
            // Only reached on the fallback path, where the doll model draws with the monster
            // texture.
            poseStack.scale(1.4f, 1.4f, 1.4f);
            return;
        }
        poseStack.scale(0.8f, 0.8f, 0.8f);
    }

    @Override
    public Identifier getTextureLocation(DollRenderState state) {
        int tier = state.distortionTier;
        if (tier >= 3) {
            return MONSTER;
        }
        // the idle faces by agitation, with the blink frame on the calmest one.
        int face = state.displayAgitation >= 540 ? 2
                : state.displayAgitation >= 450 ? 1 : 0;
        // blinkPhase runs 0..83, so the blink frame shows for 3 of every 84 ticks, about 0.15 s at
        // 20 ticks per second.
        if (face == 0 && state.blinkPhase < 3) {
            return BLINK;
        }
        // face is always 0..2 here; the clamp keeps the lookup in range if the array ever shrinks.
        return TEXTURES[Mth.clamp(face, 0, TEXTURES.length - 1)];
    }
}
