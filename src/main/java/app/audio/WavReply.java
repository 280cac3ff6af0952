/*
 * Success reply built by RecordTask. f takes the result and answers it with a map of the WAV
 * bytes, sample rate and channel count, plus sourceId and peakLevel, which are read from the
 * plugin when f runs and not captured at construction.
 */
package app.audio;

import k2.b_2;
import k2.g_2;

import l2.n_2;

import v2.l_2;

public final class WavReply implements l_2 {
        public WavReply(byte[] bytes, int sampleRate, int channels, AudioPlugin owner) {
            this.wav = bytes;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.plugin = owner;
        }

        public final byte[] wav;
        public final int sampleRate;
        public final int channels;
        public final AudioPlugin plugin;

        @Override
        public final Object f(Object obj) {
            d2.l_2 result = (d2.l_2) obj;
            result.c(n_2.P(new b_2[]{
                    new b_2("wav", this.wav),
                    new b_2("sample_rate", Integer.valueOf(this.sampleRate)),
                    new b_2("channels", Integer.valueOf(this.channels)),
                    new b_2("source", Integer.valueOf(this.plugin.sourceId)),
                    new b_2("peak", Integer.valueOf(this.plugin.peakLevel))}));
            return g_2.a;
        }

}
