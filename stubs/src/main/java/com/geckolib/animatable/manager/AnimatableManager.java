// Stand-in for GeckoLib's animation manager: the animatable's controllers by name.
package com.geckolib.animatable.manager;

import java.util.LinkedHashMap;
import java.util.Map;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animation.AnimationController;

public final class AnimatableManager {
    private final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();

    public AnimatableManager(GeoEntity animatable) {
        animatable.registerControllers(new ControllerRegistrar(this));
    }

    /**
     * A null controller name matches nothing here, whereas GeckoLib then tries every controller
     * for the animation.
     */
    public void tryTriggerAnimation(String controllerName, String animName) {
        AnimationController<?> controller = controllers.get(controllerName);
        if (controller != null) {
            controller.tryTriggerAnimation(animName);
        }
    }

    /** Runs each controller's state handler once, as the renderer does every frame. */
    public void processControllers(boolean moving) {
        for (AnimationController<?> controller : controllers.values()) {
            controller.process(moving);
        }
    }

    public static final class ControllerRegistrar {
        private final AnimatableManager manager;

        private ControllerRegistrar(AnimatableManager manager) {
            this.manager = manager;
        }

        public ControllerRegistrar add(AnimationController<?> controller) {
            manager.controllers.put(controller.getName(), controller);
            return this;
        }
    }
}
