// Stand-in for GeckoLib's per-pass bone poses, by bone name.
package com.geckolib.renderer.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class BoneSnapshots {
    private final Map<String, BoneSnapshot> bones = new LinkedHashMap<>();

    public Optional<BoneSnapshot> get(String boneName) {
        return Optional.ofNullable(bones.get(boneName));
    }

    public static final class BoneSnapshot {
        private float rotX;
        private float rotY;

        public void setRotX(float rotX) {
            this.rotX = rotX;
        }

        public void setRotY(float rotY) {
            this.rotY = rotY;
        }
    }
}
