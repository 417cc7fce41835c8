// Stand-in for Minecraft's mob effects.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = Holder.direct(new MobEffect("effect.minecraft.blindness"));
    public static final Holder<MobEffect> DARKNESS = Holder.direct(new MobEffect("effect.minecraft.darkness"));

    private MobEffects() {
    }
}
