/*
 * Registers the mod's sound events and exposes each one as a supplier, grouped by the character it
 * belongs to. Each event is built with SoundEvent.createVariableRangeEvent from the identifier the
 * platform supplies for the dotted name. All fields are created as static initializers when the
 * class first loads.
 */
package com.solnolix.registry;

import com.solnolix.platform.EclipsePlatform;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;

/** Project Eclipse sound events. */
public final class EclipseSounds {

    private EclipseSounds() {}

    /**
     * The name string becomes the registry path, such as "doll.sting". A variable-range event is
     * heard at a distance that scales with the volume it is played at, not at a fixed range.
     */
    private static Supplier<SoundEvent> register(String id) {
        return EclipsePlatform.get().register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent::createVariableRangeEvent);
    }

    // ---- Verity ----
    public static final Supplier<SoundEvent> VERITY_MUSICBOX = register("verity.musicbox");
    public static final Supplier<SoundEvent> VERITY_DISTORTED = register("verity.distorted");

    // ---- Doll ----
    public static final Supplier<SoundEvent> DOLL_STING = register("doll.sting");
    public static final Supplier<SoundEvent> DOLL_SCREAM = register("doll.scream");

    /**
     * Static initializers run from top to bottom, so the registration calls happen in the order
     * the fields are declared.
     */
    public static final Supplier<SoundEvent> DOLL_STEP = register("doll.step");
    public static final Supplier<SoundEvent> DOLL_IDLE = register("doll.idle");
    public static final Supplier<SoundEvent> DOLL_SPEAK_TICK = register("doll.speak_tick");
    public static final Supplier<SoundEvent> DOLL_GIGGLE = register("doll.giggle");

    public static final Supplier<SoundEvent> DOLL_SEAM = register("doll.seam");
    public static final Supplier<SoundEvent> DOLL_MUSICBOX_WIND = register("doll.musicbox_wind");
    public static final Supplier<SoundEvent> DOLL_HEARTBEAT = register("doll.heartbeat");

    /**
     * To add a sound, declare another field here with its dotted name. Loading the class is enough
     * to register it.
     */
    public static final Supplier<SoundEvent> DOLL_ROAR = register("doll.roar");
    public static final Supplier<SoundEvent> DOLL_IMPACT = register("doll.impact");
    public static final Supplier<SoundEvent> DOLL_LUNGE = register("doll.lunge");

    /** Called from {@link EclipseRegistries#bootstrap()}; loading the class registers the sounds above. */
    static void register() {
    }
}
