package com.solnolix.client.entity;

import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.solnolix.core.EclipseConstants;
import com.solnolix.entity.doll.DollEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * The monster, drawn through GeckoLib with the default entity model for {@code monster}, an
 * auto-glowing layer and head rotation following the look direction.
 */
public class MonsterGeoRenderer extends GeoEntityRenderer<DollEntity, LivingEntityRenderState> {

    /** The doll's distortion tier, carried as render data. */
    public static final DataTicket<Integer> DISTORTION_TIER = DataTicket.create("solnolix_distortion_tier", Integer.class);
    /** The doll's display agitation, carried as render data. */
    public static final DataTicket<Integer> AGITATION = DataTicket.create("solnolix_agitation", Integer.class);

    /**
     * GeckoLib state is built only from tier 3, so this renderer only ever draws the monster.
     */
    public MonsterGeoRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(EclipseConstants.id("monster")));
        // Kept equal to DollRenderer's tier 3 shadow so the fallback and GeckoLib paths cast the
        // same disc.
        this.shadowRadius = 0.9f;
        withScale(1.3f);
        withRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    /**
     * Copies tier and agitation into the render state per frame so layers and the model can read
     * them without the entity.
     */
    @Override
    public void addRenderData(DollEntity animatable, Void relatedObject,
                              LivingEntityRenderState renderState, float partialTick) {
        renderState.addGeckolibData(DISTORTION_TIER, animatable.getDistortionTier());
        renderState.addGeckolibData(AGITATION, animatable.getDisplayAgitation());
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
                                          BoneSnapshots boneSnapshots) {
        // Super runs first so the head turn is applied on top of the animated pose rather than
        // overwritten by it.
        super.adjustModelBonesForRender(renderPassInfo, boneSnapshots);
        // turn the "head" bone toward the look direction
        DefaultAnimations.hardcodedHeadRotation(renderPassInfo, boneSnapshots, "head");
    }
}
