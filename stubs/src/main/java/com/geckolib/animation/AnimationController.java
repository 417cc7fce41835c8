// Stand-in for GeckoLib's animation controller: its state handler and its named one-shot animations.
package com.geckolib.animation;

import java.util.HashMap;
import java.util.Map;

import com.geckolib.animation.object.PlayState;

public class AnimationController<T> {
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    private RawAnimation triggeredAnimation;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
        this.name = name;
        // Stored but unused here; GeckoLib blends animations over these ticks.
        this.transitionTicks = transitionTicks;
        this.stateHandler = stateHandler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    /**
     * Only records the animation; this stub never plays it.
     */
    public void tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation != null) {
            triggeredAnimation = animation;
        }
    }

    public void process(boolean moving) {
        if (stateHandler.handle(new AnimationState<>(moving)) == PlayState.STOP) {
            triggeredAnimation = null;
        }
    }

    @FunctionalInterface
    public interface AnimationStateHandler<T> {
        PlayState handle(AnimationState<T> state);
    }
}
