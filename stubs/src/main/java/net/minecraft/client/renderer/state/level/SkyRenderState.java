// Stand-in for the game's sky render state.
package net.minecraft.client.renderer.state.level;

public class SkyRenderState {
    public float sunAngle;
    public float starBrightness;
    public float rainBrightness = 1.0F;
    public MoonPhase moonPhase = MoonPhase.FULL_MOON;

    public enum MoonPhase {
        FULL_MOON,
        WANING_GIBBOUS,
        THIRD_QUARTER,
        WANING_CRESCENT,
        NEW_MOON,
        WAXING_CRESCENT,
        FIRST_QUARTER,
        WAXING_GIBBOUS;

        public int index() {
            return ordinal();
        }
    }
}
