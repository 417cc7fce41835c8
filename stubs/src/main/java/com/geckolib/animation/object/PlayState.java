// Stand-in for GeckoLib's play state.
package com.geckolib.animation.object;

public enum PlayState {
    CONTINUE,
    STOP
}
