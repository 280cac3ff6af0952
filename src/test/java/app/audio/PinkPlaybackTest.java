/*
 * Counts the 16-bit samples written to any AudioTrack, to check that playPink writes noise for the
 * requested time and that stopPink or a new playPink ends it.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PinkPlaybackTest {
    private final AtomicLong samples = new AtomicLong();
    private final AtomicLong nonZero = new AtomicLong();
    private Host host;

    @Before
    public void attach() {
        host = new Host();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (int i = 0; i + 1 < data.length; i += 2) {
                samples.incrementAndGet();
                // A sample counts as non-zero when either of its two bytes is.
                nonZero.addAndGet((data[i] | data[i + 1]) != 0 ? 1 : 0);
            }
        });
    }

    @Test
    public void playPinkWritesPinkNoiseForItsDuration() throws Exception {
        assertEquals(true, host.send("playPink", "duration_ms", 250).value);
        host.plugin.playThread.join(5000);
        assertFalse(host.plugin.playThread.isAlive());
        // 250 ms at 48000 Hz is 48000 * 250 / 1000 = 12000 samples, written as 11 full 1024-sample
        // chunks and one of 736.
        assertEquals(48000 / 4, samples.get());
        assertTrue(nonZero.get() > samples.get() / 2);
    }

    @Test
    public void stopPinkAndANewPlayPinkStopThePlayingOne() throws Exception {
        // Integer.MAX_VALUE ms still yields a valid long sample count of about 1.03e11, so this
        // playback lasts until something stops it.
        host.send("playPink", "duration_ms", Integer.MAX_VALUE);
        Thread first = host.plugin.playThread;
        for (int i = 0; i < 2000 && samples.get() == 0; i++) {
            Thread.sleep(1);
        }
        host.send("playPink", "duration_ms", Integer.MAX_VALUE);
        // The second playPink must have ended the first thread before it replied.
        assertFalse(first.isAlive());
        assertEquals(true, host.send("stopPink").value);
        long written = samples.get();
        Thread.sleep(100);
        // No samples arrive after stopPink replies, so playback had stopped by then.
        assertEquals(written, samples.get());
    }
}
