package tasks;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import app.audio.AudioPlugin;

import java.util.concurrent.atomic.AtomicBoolean;

import playback.PinkPlayer;

/**
 * One runnable for three pieces of work, picked by kind: 2 runs the live level monitor, 3 feeds pink
 * noise to the track that a recording plays, and 4 hands a reply to a call's result.
 */
public final class DispatchRunnable implements Runnable {
    private static final int SAMPLE_RATE_HZ = 48000;

    public DispatchRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public final int kind;
    public final Object first;
    public final Object second;

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                monitor((AudioPlugin) this.first, (Integer) this.second);
                return;
            case 3:
                // Pink noise plays until the recording clears the flag.
                PinkPlayer.feed((AtomicBoolean) this.first, (AudioTrack) this.second, Long.MAX_VALUE);
                return;
            case 4:
                ((v2.l_2) this.first).f(this.second);
                return;
        }
    }

    /**
     * Publishes the levels of each chunk read from the input while plugin.monitoring is set.
     * sourceId and peakLevel stay as they are.
     */
    private static void monitor(AudioPlugin plugin, Integer inputId) {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE_HZ * 2);
        AudioRecord record = new AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.MIC)
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(SAMPLE_RATE_HZ).setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(bufferSize).build();
        AudioDeviceInfo device = plugin.findDevice(inputId, true);
        if (device != null) {
            record.setPreferredDevice(device);
        }
        byte[] buffer = new byte[4096];
        float[] state = new float[2];
        try {
            record.startRecording();
            while (plugin.monitoring.get()) {
                int read = record.read(buffer, 0, buffer.length);
                if (read <= 0) {
                    break;
                }
                // The chunk's peak is left out: peakLevel belongs to record.
                plugin.publishLevels(buffer, read, 1, state);
            }
        } finally {
            try {
                record.stop();
            } catch (Throwable th) {
            }
            record.release();
        }
    }
}
