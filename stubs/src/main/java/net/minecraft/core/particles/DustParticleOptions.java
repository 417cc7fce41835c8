// Stand-in for Minecraft's dust particle: a colour (0xRRGGBB) and a size.
package net.minecraft.core.particles;

/**
 * Scale is unclamped here; Minecraft clamps it to 0.01–4.
 */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
