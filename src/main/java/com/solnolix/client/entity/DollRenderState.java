package com.solnolix.client.entity;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class DollRenderState extends LivingEntityRenderState {
    /** 0 = undistorted; higher = more distorted. */
    public int distortionTier;
    public int displayAgitation;
    public int blinkPhase;
    public float attackTime;
    /** Head tilt while she is listening. */
    public float listenTilt;
    public LivingEntityRenderState monsterRenderState;
}
