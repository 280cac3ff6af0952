package playback;

import android.media.AudioTrack;

import app.audio.AudioPlugin;
import app.audio.PinkNoise;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays pink noise on the chosen output for a fixed time, or until the plugin's playing flag drops.
 * The flag itself is left alone; playPink and stopPlayback own it.
 */
public final class PinkPlayer implements Runnable {
    private static final int SAMPLE_RATE_HZ = 48000;
    /** Samples generated and written per chunk. */
    private static final int CHUNK_SAMPLES = 1024;

    public PinkPlayer(AudioPlugin plugin, Integer outputId, int durationMs) {
        this.plugin = plugin;
        this.outputId = outputId;
        this.durationMs = durationMs;
    }

    public final AudioPlugin plugin;
    public final Integer outputId;
    public final int durationMs;

    @Override
    public final void run() {
        AudioTrack track = AudioPlugin.createTrack(SAMPLE_RATE_HZ, this.plugin.findDevice(this.outputId, false));
        try {
            track.play();
            feed(this.plugin.playing, track, (long) SAMPLE_RATE_HZ * this.durationMs / 1000);
        } finally {
            try {
                track.stop();
            } catch (Throwable th) {
            }
            track.release();
        }
    }

    /**
     * Writes up to totalSamples of pink noise to the track as 16-bit little-endian PCM while running
     * stays true. A write error ends it early.
     */
    public static void feed(AtomicBoolean running, AudioTrack track, long totalSamples) {
        PinkNoise noise = new PinkNoise();
        byte[] buffer = new byte[CHUNK_SAMPLES * 2];
        long written = 0;
        while (written < totalSamples && running.get()) {
            int samples = (int) Math.min(CHUNK_SAMPLES, totalSamples - written);
            for (int i = 0; i < samples; i++) {
                int sample = (int) (noise.nextSample() * 32767f);
                buffer[i * 2] = (byte) sample;
                buffer[i * 2 + 1] = (byte) (sample >> 8);
            }
            if (track.write(buffer, 0, samples * 2) < 0) {
                return;
            }
            written += samples;
        }
    }
}
