/*
 * Records and monitors a microphone that hears a 1 kHz sine of amplitude 8000, and checks the WAV
 * bytes, sample rate, channels, peak and levels the plug-in answers. Each test starts with devices
 * added, the microphone granted and the tone in place. The record helper waits for the reply from
 * the worker thread and fails the test on any error code.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class RecordAndMonitorTest {
    private static final int AMPLITUDE = 8000;
    private Host host;

    @Before
    public void attach() {
        host = new Host();
        host.addDevices();
        host.grantMic();
        Host.tone(AMPLITUDE);
    }

    private Map<?, ?> record(Object... arguments) throws InterruptedException {
        Host.Reply reply = Host.await(host.send("record", arguments));
        assertEquals(null, reply.error);
        return (Map<?, ?>) reply.value;
    }

    /** Checks the 44-byte header and the data length, and returns the WAV for reading. */
    private static ByteBuffer wav(Map<?, ?> reply, int channels, int sampleRate, int dataBytes) {
        byte[] wav = (byte[]) reply.get("wav");
        // Builds the expected header field by field: RIFF size 36 plus the data length, PCM format
        // 1, byte rate equal to rate * channels * 2 and block align channels * 2, all for 16-bit
        // samples.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put(ascii("RIFF")).putInt(36 + dataBytes)
                .put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put(ascii("data")).putInt(dataBytes);
        assertArrayEquals(header.array(), Arrays.copyOf(wav, 44));
        assertEquals(44 + dataBytes, wav.length);
        assertEquals(sampleRate, reply.get("sample_rate"));
        assertEquals(channels, reply.get("channels"));
        return ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void recordAnswersAMonoWavOfTheToneWithItsPeakAndSource() throws Exception {
        Map<?, ?> reply = record("duration_ms", 500, "input_id", 1);
        // 500 ms of mono 16-bit audio at 48000 Hz is 24000 samples, or 48000 data bytes.
        ByteBuffer data = wav(reply, 1, 48000, 48000);
        // Byte 46 holds the second sample, index 1 of the sine: round(8000 * sin(2π / 48)) = 1044.
        // Index 0 is 0.
        assertEquals(Math.round(AMPLITUDE * Math.sin(2 * Math.PI * 1000 / 48000)), data.getShort(46));
        // The peak is exactly 8000 because sample index 12 falls on a quarter period, where the
        // sine is 1.
        assertEquals(AMPLITUDE, reply.get("peak"));
        assertEquals(6, reply.get("source"));
    }

    @Test
    public void recordTakesStereoAndOtherRates() throws Exception {
        // 250 ms of stereo at 44100 Hz is 11025 frames of 4 bytes, which is 44100 data bytes.
        wav(record("duration_ms", 250, "channels", 2, "sample_rate", 44100), 2, 44100, 44100);
    }

    @Test
    public void recordAndStartMonitorAnswerTheirErrors() throws Exception {
        assertEquals("bad_args", host.send("record").error);
        assertEquals("bad_args", host.send("record", "duration_ms", 0).error);
        // The record_failed reply comes from the worker thread, so it is awaited, while the
        // bad_args replies above come at once.
        assertEquals("record_failed", Host.await(host.send("record", "duration_ms", 100, "sample_rate", 1)).error);
        // Permission is denied last, because the calls above rely on the grant made in attach.
        shadowOf(host.activity.getApplication()).denyPermissions(Host.RECORD_AUDIO);
        assertEquals("no_permission", host.send("record", "duration_ms", 100).error);
        assertEquals("no_permission", host.send("startMonitor").error);
    }

    @Test
    public void playPinkWhileRecordingFeedsPinkNoiseUntilTheRecordingEnds() throws Exception {
        AtomicLong nonZero = new AtomicLong();
        AtomicLong bytes = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            bytes.addAndGet(data.length);
            for (byte x : data) {
                nonZero.addAndGet(x != 0 ? 1 : 0);
            }
        });
        record("duration_ms", 300, "play_pink", true, "output_id", 2);
        Thread.sleep(100);
        long written = bytes.get();
        // More than a quarter of the written bytes must be non-zero, which silence would not give.
        assertTrue(written > 0 && nonZero.get() > written / 4);
        Thread.sleep(100);
        // No bytes arrive in the second 100 ms, so the noise ended with the recording.
        assertEquals(written, bytes.get());
    }

    @Test
    public void monitorPublishesTheToneLevelsUntilStopped() throws Exception {
        assertEquals(true, host.send("startMonitor", "input_id", 1).value);
        Map<?, ?> levels = Map.of();
        // Polls for up to about 2 s until the monitor has published a positive RMS.
        for (int i = 0; i < 400 && !(levels.get("rms") instanceof Float && (Float) levels.get("rms") > 0); i++) {
            Thread.sleep(5);
            levels = (Map<?, ?>) host.send("readLevel").value;
        }
        // A sine's RMS is its amplitude over the square root of two.
        assertEquals(AMPLITUDE / 32768.0 / Math.sqrt(2), (Float) levels.get("rms"), 0.01);
        assertTrue((Float) levels.get("lo") > 0 && (Float) levels.get("mid") > 0 && (Float) levels.get("hi") > 0);
        assertEquals(true, host.send("stopMonitor").value);
        // After stopMonitor every level reads back as zero.
        assertEquals(Map.of("rms", 0f, "lo", 0f, "mid", 0f, "hi", 0f), host.send("readLevel").value);
    }
}
