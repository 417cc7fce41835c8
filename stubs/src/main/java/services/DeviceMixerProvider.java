// Stand-in for the sound card's driver: a javax.sound.sampled mixer provider offering the file-backed microphone and speakers.
package services;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class DeviceMixerProvider extends MixerProvider {

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {DeviceMixer.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(DeviceMixer.INFO)) return DeviceMixer.INSTANCE;
        throw new IllegalArgumentException("not a mixer of this provider: " + info);
    }
}
