// Stand-in for NeoForge's viewport events (fog colour and fog shape of a frame, seen from the camera).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;
import net.neoforged.bus.api.Event;

public abstract class ViewportEvent extends Event {
    private final Camera camera;

    protected ViewportEvent(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }

    public static class ComputeFogColor extends ViewportEvent {
        private float red;
        private float green;
        private float blue;

        public ComputeFogColor(Camera camera, float red, float green, float blue) {
            super(camera);
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() {
            return red;
        }

        public float getGreen() {
            return green;
        }

        public float getBlue() {
            return blue;
        }

        public void setRed(float red) {
            this.red = red;
        }

        public void setGreen(float green) {
            this.green = green;
        }

        public void setBlue(float blue) {
            this.blue = blue;
        }
    }

    public static class RenderFog extends ViewportEvent {
        private final FogEnvironment environment;
        private final FogData fogData;

        public RenderFog(Camera camera, FogEnvironment environment, FogData fogData) {
            super(camera);
            this.environment = environment;
            this.fogData = fogData;
        }

        public FogEnvironment getEnvironment() {
            return environment;
        }

        public FogData getFogData() {
            return fogData;
        }
    }
}
