// Stand-in for GeckoLib's per-frame animation state, handed to a controller's state handler.
package com.geckolib.animation;

import com.geckolib.animation.object.PlayState;

public class AnimationState<T> {
    private final boolean moving;
    private RawAnimation animation;

    public AnimationState(boolean moving) {
        this.moving = moving;
    }

    public boolean isMoving() {
        return moving;
    }

    public PlayState setAndContinue(RawAnimation animation) {
        this.animation = animation;
        return PlayState.CONTINUE;
    }
}
