/*
 * Carries out one record call on its own thread and answers its result through the plugin's
 * main-thread handler. When playPink is set, it builds an output track, starts it and hands it,
 * with the running flag, to a separate daemon thread before capture begins, so the noise plays
 * during the recording. recordWav then captures the clip. Success posts a WavReply, and any
 * Throwable, including a null from recordWav, posts an ErrorReply.
 */
package app.audio;

import android.media.AudioTrack;
import android.os.Handler;

import c2.m_2;

import java.util.concurrent.atomic.AtomicBoolean;

import tasks.DispatchRunnable;

public final class RecordTask implements Runnable {
    public final boolean playPink;
    public final AudioPlugin plugin;

    public RecordTask(boolean playPink, AudioPlugin plugin, int sampleRate, Integer outputId, int channels, int durationMs, Integer inputId, m_2 result) {
        this.playPink = playPink;
        this.plugin = plugin;
        this.sampleRate = sampleRate;
        this.outputId = outputId;
        this.channels = channels;
        this.durationMs = durationMs;
        this.inputId = inputId;
        this.result = result;
    }

    public final int channels;
    public final int durationMs;
    public final Integer inputId;
    public final Integer outputId;
    public final m_2 result;
    public final int sampleRate;

    @Override
    public final void run() {
        Handler handler = this.plugin.handler;
        // Shared with the playback thread; both the success path and the error path clear it
        // before posting the reply.
        final AtomicBoolean running = new AtomicBoolean(false);
        AudioTrack track = null;
        try {
            if (this.playPink) {
                track = AudioPlugin.createTrack(this.sampleRate, this.plugin.findDevice(this.outputId, false));
                // Set before play and before the playback thread starts, so that thread starts
                // with the flag already true.
                running.set(true);
                track.play();
                Thread playT = new Thread(new DispatchRunnable(3, running, track));
                playT.setDaemon(true);
                playT.start();
            }
            // This returns null when the recorder fails to initialise; the catch then answers with
            // an error.
            byte[] wav = this.plugin.recordWav(this.sampleRate, this.channels, this.durationMs, this.plugin.findDevice(this.inputId, true));
            if (wav == null) {
                throw new IllegalStateException("AudioRecord failed to initialise");
            }
            running.set(false);
            WavReply reply = new WavReply(wav, this.sampleRate, this.channels, this.plugin);
            handler.post(new DispatchRunnable(4, reply, this.result));
        } catch (Throwable e) {
            running.set(false);
            ErrorReply reply2 = new ErrorReply(e);
            handler.post(new DispatchRunnable(4, reply2, this.result));
        } finally {
            // The track is stopped and released whatever happened; exceptions from each call are
            // swallowed so that release is still attempted.
            if (track != null) {
                try {
                    track.stop();
                } catch (Throwable th) {
                }
            }
            if (track != null) {
                try {
                    track.release();
                } catch (Throwable th2) {
                }
            }
        }
    }
}
