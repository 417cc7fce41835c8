// Stand-in for GeckoLib's animated entity.
package com.geckolib.animatable;

import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;

public interface GeoEntity {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /**
     * Runs locally; GeckoLib syncs server-side triggers to clients.
     */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManager().tryTriggerAnimation(controllerName, animName);
    }
}
