/*
 * Answers named calls arriving over a channel to list audio devices, ask for microphone
 * permission, play pink noise, run a level monitor and record fixed-length clips returned as WAV
 * bytes. r() dispatches on the method name and starts the long work on daemon threads: a monitor
 * thread, a pink-noise thread, and one RecordTask per recording. stopMonitor and stopPlayback
 * clear the flags monitoring and playing and then wait briefly for their thread. recordWav passes
 * each captured chunk to publishLevels, so the volatile rms, lo, mid and hi fields can be polled
 * through readLevel while a recording runs. A permission request parks its result in
 * pendingPermissionResult until a() receives the matching request code.
 */
package app.audio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import c1.p_2;

import c2.m_2;

import d2.k_2;
import d2.o_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import k2.b_2;

import l2.n_2;

import playback.PinkPlayer;

import tasks.DispatchRunnable;

public final class AudioPlugin implements z1.b_2, a2.a_2, k_2, o_2 {
    /**
     * AudioFormat channel-mask and encoding values written as numbers; recordWav picks mono or
     * stereo input, while playback is always mono.
     */
    private static final int CHANNEL_IN_MONO = 16;
    private static final int CHANNEL_IN_STEREO = 12;
    private static final int CHANNEL_OUT_MONO = 4;
    private static final String CHANNEL_NAME = "ru.panzone.peqform_relay/audio";
    private static final int ENCODING_PCM_16BIT = 2;
    /**
     * a() uses this code to tell its own permission reply apart from any other.
     */
    private static final int PERMISSION_REQUEST_CODE = 39441;
    /**
     * Default sample rate for record when the call supplies none.
     */
    private static final int SAMPLE_RATE_HZ = 48000;
    public Activity activity;
    public Context appContext;
    public a1.a_2 channel;
    /**
     * Bound to the main looper; RecordTask posts its reply through it, so the record result is
     * answered on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean monitoring = new AtomicBoolean(false);
    /**
     * Levels from the last analysed chunk, written by worker threads and read by readLevel;
     * volatile so the reader sees fresh values without locking.
     */
    public volatile float rmsLevel;
    /**
     * The single outstanding ensureMicPermission result, answered and cleared in a(); while it is
     * non-null, a second request is refused.
     */
    public m_2 pendingPermissionResult;
    public volatile float loLevel;
    public volatile float midLevel;
    public volatile float hiLevel;
    /**
     * Audio source of the latest recording, -1 until recordWav first runs; WavReply reports it.
     */
    public volatile int sourceId = -1;
    /**
     * Largest absolute sample of the latest recording, reset when it starts; ranges from 0 to
     * 32768.
     */
    public volatile int peakLevel;
    public final AtomicBoolean playing = new AtomicBoolean(false);
    /**
     * Kept so the stop methods can join the current workers.
     */
    public Thread monitorThread;
    public Thread playThread;

    @Override
    public void onAttachedToEngine(z1.a_2 binding) {
        this.appContext = binding.a;
        // The channel gets this plugin as its handler; onDetachedFromEngine sets the handler back
        // to null.
        a1.a_2 chan = new a1.a_2(binding.c, CHANNEL_NAME);
        this.channel = chan;
        chan.T(this);
    }

    @Override
    public void onDetachedFromEngine(z1.a_2 binding) {
        this.channel.T(null);
    }

    @Override
    public void onAttachedToActivity(a2.b_2 binding) {
        p_2 activityBinding = (p_2) binding;
        // The activity is needed by ensureMicPermission to show the request; this plugin is also
        // added to the binding's list b.
        this.activity = activityBinding.a;
        activityBinding.b.add(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // With no activity, ensureMicPermission answers false instead of asking.
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(a2.b_2 binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public final boolean a(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return false;
        }
        // Only the first entry is checked because a single permission is requested; an empty array
        // counts as denied.
        boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        m_2 r = this.pendingPermissionResult;
        if (r != null) {
            r.c(granted);
        }
        // Cleared so that the next ensureMicPermission can ask again.
        this.pendingPermissionResult = null;
        return true;
    }

    public final AudioManager getAudioManager() {
        return (AudioManager) this.appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AudioTrack createTrack(int sampleRate, AudioDeviceInfo device) {
        // The buffer is the larger of the platform minimum and sampleRate bytes; at 48000 Hz mono
        // 16-bit that is 48000 bytes, half a second of audio.
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, CHANNEL_OUT_MONO, ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(2).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(CHANNEL_OUT_MONO).setEncoding(ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(minBufferSize, sampleRate)).setTransferMode(1).build();
        // A null device leaves routing to the system.
        if (device != null) {
            track.setPreferredDevice(device);
        }
        return track;
    }

    public final byte[] recordWav(int sampleRate, int channels, int durationMs, AudioDeviceInfo device) throws IOException {
        int channelMask;
        if (channels >= 2) {
            channelMask = CHANNEL_IN_STEREO;
        } else {
            channelMask = CHANNEL_IN_MONO;
        }
        // At least sampleRate*2 bytes, one second of mono 16-bit audio: 96000 bytes at 48000 Hz.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelMask, ENCODING_PCM_16BIT), sampleRate * 2);
        String unprocessed = null;
        // Any failure reading the property leaves it null, which selects VOICE_RECOGNITION.
        try {
            unprocessed = getAudioManager().getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED);
        } catch (Throwable th) {
        }
        int source;
        if ("true".equals(unprocessed)) {
            source = MediaRecorder.AudioSource.UNPROCESSED;
        } else {
            source = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        }
        // Published for WavReply. peakLevel restarts at zero so that the reported peak belongs to
        // this recording only.
        this.sourceId = source;
        this.peakLevel = 0;
        AudioRecord record = new AudioRecord.Builder().setAudioSource(source)
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(channelMask).setEncoding(ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(bufferSize).build();
        // An uninitialised recorder is released and null is returned; RecordTask turns that null
        // into an error reply.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            a1.h_2.p("AudioRecord failed to initialise");
            return null;
        }
        if (device != null) {
            record.setPreferredDevice(device);
        }
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Target byte count, computed in long so the product cannot overflow int: 48000 Hz, 1
        // channel and 1200 ms give 48000*1*2*1200/1000 = 115200 bytes.
        int totalBytes = (int) ((long) sampleRate * channels * 2 * durationMs / 1000);
        byte[] buffer = new byte[4096];
        try {
            record.startRecording();
            int readTotal = 0;
            // The two low-pass states, carried across chunks.
            float[] state = new float[2];
            while (readTotal < totalBytes) {
                // Each read asks for at most 4096 bytes and never goes past the target, so the
                // clip cannot exceed totalBytes; a zero or negative return ends the clip early.
                int read = record.read(buffer, 0, Math.min(4096, totalBytes - readTotal));
                if (read <= 0) {
                    break;
                }
                pcm.write(buffer, 0, read);
                readTotal += read;
                // Levels are published per chunk, so readLevel shows live values while the
                // recording runs.
                int peak = publishLevels(buffer, read, channels, state);
                if (peak > this.peakLevel) {
                    this.peakLevel = peak;
                }
            }
        } finally {
            try {
                // Exceptions from stop are swallowed so that release still runs; the levels are
                // then zeroed so readLevel reports silence after the clip.
                record.stop();
            } catch (Throwable th) {
            }
            record.release();
            this.rmsLevel = 0.0f;
            this.loLevel = 0f;
            this.midLevel = 0f;
            this.hiLevel = 0f;
        }
        // The header is built from the bytes actually read, so a clip that ended early still gets
        // a consistent size.
        byte[] data = pcm.toByteArray();
        int byteRate = sampleRate * channels * 2;
        // 44 is the size of the PCM WAV header written below.
        ByteArrayOutputStream wav = new ByteArrayOutputStream(data.length + 44);
        Charset charset = c3.a_2.a;
        wav.write("RIFF".getBytes(charset));
        // The RIFF size counts everything after this field, the remaining 36 header bytes plus the
        // data: 1000 data bytes give 1036.
        writeLe32(wav, data.length + 36);
        wav.write("WAVE".getBytes(charset));
        wav.write("fmt ".getBytes(charset));
        // fmt chunk of size 16: format 1 (integer PCM), channel count, sample rate, byte rate,
        // block align and 16 bits per sample. At 48000 Hz mono, byteRate is 96000 and block align
        // is 2.
        writeLe32(wav, 16);
        writeLe16(wav, 1);
        writeLe16(wav, channels);
        writeLe32(wav, sampleRate);
        writeLe32(wav, byteRate);
        writeLe16(wav, channels * 2);
        writeLe16(wav, 16);
        wav.write("data".getBytes(charset));
        writeLe32(wav, data.length);
        wav.write(data);
        return wav.toByteArray();
    }

    /**
     * Publishes rmsLevel, loLevel, midLevel and hiLevel for one chunk of 16-bit PCM and returns the
     * chunk's largest absolute sample. state holds the low-pass states from one chunk to the next.
     */
    public final int publishLevels(byte[] buffer, int read, int channels, float[] state) {
        int peak = 0;
        int frameCount = 0;
        // The filter states are loaded from state and written back at the end, so the filters run
        // on without a break across chunks while the sums restart.
        float lowState = state[0];
        float midState = state[1];
        double sumAll = 0.0;
        double sumLo = 0.0;
        double sumMid = 0.0;
        double sumHi = 0.0;
        // Only the first channel of each frame is analysed.
        for (int pos = 0; pos + 1 < read; pos += channels * 2) {
            // Little-endian signed 16-bit: the low byte is masked to 0..255 and the high byte
            // keeps its sign. Bytes 0x00, 0x80 give -32768, whose absolute value 32768 is the
            // largest possible peak.
            int sample = (buffer[pos] & 0xff) | (buffer[pos + 1] << 8);
            int abs = sample < 0 ? -sample : sample;
            if (abs > peak) {
                peak = abs;
            }
            // Scaled into [-1, 1): -32768 maps to -1.0 and 32767 to just under 1.
            float x = sample / 32768.0f;
            // Two one-pole low-pass filters with different smoothing factors. lo is the slower
            // output, mid is the band between the two, and hi is what lies above the faster one.
            // From zero state, x = 1 gives lowState 0.0255, midState 0.207, band 0.1815 and high
            // 0.793.
            lowState += (x - lowState) * 0.0255f;
            midState += (x - midState) * 0.207f;
            float band = midState - lowState;
            float high = x - midState;
            sumLo += (double) (lowState * lowState);
            sumMid += (double) (band * band);
            sumHi += (double) (high * high);
            sumAll += (double) (x * x);
            frameCount++;
        }
        // Levels are RMS over this chunk only, since frameCount starts at zero for every
        // chunk.
        if (frameCount > 0) {
            // Reached only when at least one whole sample was read; otherwise the previous levels
            // stay.
            double inv = 1.0 / frameCount;
            this.rmsLevel = (float) Math.sqrt(sumAll * inv);
            this.loLevel = (float) Math.sqrt(sumLo * inv);
            this.midLevel = (float) Math.sqrt(sumMid * inv);
            this.hiLevel = (float) Math.sqrt(sumHi * inv);
        }
        state[0] = lowState;
        state[1] = midState;
        return peak;
    }

    /**
     * A null id, or an id that matches no device, yields null; createTrack and recordWav then set
     * no preferred device.
     */
    public final AudioDeviceInfo findDevice(Integer id, boolean input) {
        if (id != null) {
            // 1 = inputs, 2 = outputs
            AudioDeviceInfo[] devices = getAudioManager().getDevices(input ? 1 : 2);
            for (AudioDeviceInfo d : devices) {
                if (d.getId() == id.intValue()) {
                    return d;
                }
            }
        }
        return null;
    }

    public final boolean hasMicPermission() {
        // Checked against the application context, so it works with no activity attached.
        return a.a_2.f(this.appContext, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
    }

    public final void stopMonitor() {
        // The flag is cleared first; the field is nulled before joining so a repeated call does
        // not wait again. join waits at most 400 ms and does not force the thread to end.
        this.monitoring.set(false);
        Thread t = this.monitorThread;
        this.monitorThread = null;
        if (t != null) {
            try {
                t.join(400L);
            } catch (Throwable th) {
            }
        }
        // The levels are zeroed after the wait.
        this.rmsLevel = 0.0f;
        this.loLevel = 0f;
        this.midLevel = 0f;
        this.hiLevel = 0f;
    }

    public final void stopPlayback() {
        // Same pattern as stopMonitor, with a wait of at most 300 ms.
        this.playing.set(false);
        Thread t = this.playThread;
        this.playThread = null;
        if (t != null) {
            try {
                t.join(300L);
            } catch (Throwable th) {
            }
        }
    }

    @Override
    public final void r(c1.m_2 call, m_2 result) {
        // A null method name is answered the same way as an unknown one, through result.a().
        String method = call.f;
        if (method == null) {
            result.a();
            return;
        }
        switch (method) {
            case "ensureMicPermission": {
                // If permission is already granted, the call answers true at once without touching
                // pendingPermissionResult.
                if (hasMicPermission()) {
                    result.c(Boolean.TRUE);
                    return;
                }
                Activity act = this.activity;
                if (act != null) {
                    // Only one request may be pending, so a concurrent call gets false instead of
                    // waiting.
                    if (this.pendingPermissionResult != null) {
                        result.c(Boolean.FALSE);
                        return;
                    } else {
                        // This result is answered later in a(), when the reply carrying
                        // PERMISSION_REQUEST_CODE arrives.
                        this.pendingPermissionResult = result;
                        a.a_2.Q(act, new String[]{"android.permission.RECORD_AUDIO"}, PERMISSION_REQUEST_CODE);
                        return;
                    }
                }
                // With no activity there is nothing to ask from, so the answer is false.
                result.c(Boolean.FALSE);
                return;
            }
            case "playPink": {
                Number outputNumber = (Number) call.y("output_id");
                Integer outputId = outputNumber != null ? Integer.valueOf(outputNumber.intValue()) : null;
                Number number = (Number) call.y("duration_ms");
                // Duration defaults to 1200 ms when absent.
                int durationMs = number != null ? number.intValue() : 1200;
                // stopPlayback clears playing, so it must run before playing is set for the new
                // thread; in the other order the flag would end up false.
                stopPlayback();
                this.playing.set(true);
                Thread newThread = new Thread(new PinkPlayer(this, outputId, durationMs));
                newThread.setDaemon(true);
                newThread.start();
                // Stored after start so that a later stopPlayback can join it.
                this.playThread = newThread;
                result.c(Boolean.TRUE);
                return;
            }
            case "stopPink":
                stopPlayback();
                result.c(Boolean.TRUE);
                return;
            case "startMonitor": {
                // Monitoring needs RECORD_AUDIO and fails with no_permission instead of prompting;
                // ensureMicPermission asks for it.
                if (!hasMicPermission()) {
                    result.b("no_permission", "RECORD_AUDIO not granted", null);
                    return;
                }
                Number inputNumber = (Number) call.y("input_id");
                Integer inputId = inputNumber != null ? Integer.valueOf(inputNumber.intValue()) : null;
                // Same restart order as playPink: stop the old monitor, then set the flag.
                stopMonitor();
                this.monitoring.set(true);
                Thread newThread2 = new Thread(new DispatchRunnable(2, this, inputId));
                newThread2.setDaemon(true);
                newThread2.start();
                this.monitorThread = newThread2;
                result.c(Boolean.TRUE);
                return;
            }
            case "stopMonitor":
                stopMonitor();
                result.c(Boolean.TRUE);
                return;
            case "readLevel":
                // The four volatile levels are read one at a time, so a reply can mix values from
                // different chunks.
                result.c(n_2.P(new b_2[]{new b_2("rms", Float.valueOf(this.rmsLevel)), new b_2("lo", Float.valueOf(this.loLevel)), new b_2("mid", Float.valueOf(this.midLevel)), new b_2("hi", Float.valueOf(this.hiLevel))}));
                return;
            case "record": {
                if (!hasMicPermission()) {
                    result.b("no_permission", "RECORD_AUDIO not granted", null);
                    return;
                }
                Number inputNumber2 = (Number) call.y("input_id");
                Integer inputId2 = inputNumber2 != null ? Integer.valueOf(inputNumber2.intValue()) : null;
                Number outputNumber2 = (Number) call.y("output_id");
                Integer outputId2 = outputNumber2 != null ? Integer.valueOf(outputNumber2.intValue()) : null;
                Number durationNumber = (Number) call.y("duration_ms");
                // A missing duration defaults to 0 and is rejected below; the sample rate defaults
                // to 48000 and channels to 1.
                int durationMs2 = durationNumber != null ? durationNumber.intValue() : 0;
                Boolean playPinkArg = (Boolean) call.y("play_pink");
                boolean playPink = playPinkArg != null ? playPinkArg.booleanValue() : false;
                Number sampleRateNumber = (Number) call.y("sample_rate");
                int sampleRate = sampleRateNumber != null ? sampleRateNumber.intValue() : SAMPLE_RATE_HZ;
                Number channelsNumber = (Number) call.y("channels");
                int channels = channelsNumber != null ? channelsNumber.intValue() : 1;
                if (durationMs2 <= 0) {
                    result.b("bad_args", "duration_ms must be > 0", null);
                    return;
                }
                // Monitoring and pink playback are stopped before recording. The new thread is not
                // stored, so neither stop method affects it, and result is answered later by
                // RecordTask through the main handler.
                stopMonitor();
                stopPlayback();
                Thread newThread3 = new Thread(new RecordTask(playPink, this, sampleRate, outputId2, channels, durationMs2, inputId2, result));
                newThread3.setDaemon(true);
                newThread3.start();
                return;
            }
            case "listDevices": {
                AudioManager am = getAudioManager();
                // Inputs and outputs are listed together, which is why each entry carries
                // is_source.
                AudioDeviceInfo[] devices = am.getDevices(3);
                ArrayList<Object> list = new ArrayList<>(devices.length);
                for (AudioDeviceInfo d : devices) {
                    Integer id = d.getId();
                    CharSequence productName = d.getProductName();
                    String obj = null;
                    if (productName != null) {
                        obj = productName.toString();
                    }
                    // A missing product name becomes an empty string, so name is never null in the
                    // map.
                    if (obj == null) {
                        obj = "";
                    }
                    list.add(n_2.P(new b_2[]{new b_2("id", id), new b_2("name", obj), new b_2("type", Integer.valueOf(d.getType())), new b_2("is_source", Boolean.valueOf(d.isSource()))}));
                }
                result.c(list);
                return;
            }
            case "hasMicPermission":
                result.c(Boolean.valueOf(hasMicPermission()));
                return;
            default:
                break;
        }
        result.a();
    }

    /**
     * Writes the low 16 bits, low byte first: 1 is written as 0x01, 0x00.
     */
    public static final void writeLe16(ByteArrayOutputStream ba, int v) {
        ba.write(v & 255);
        ba.write((v >> 8) & 255);
    }

    /**
     * Little-endian, low byte first: 96000 (0x17700) is written as 0x00, 0x77, 0x01, 0x00.
     */
    public static final void writeLe32(ByteArrayOutputStream ba, int v) {
        ba.write(v & 255);
        ba.write((v >> 8) & 255);
        ba.write((v >> 16) & 255);
        ba.write((v >> 24) & 255);
    }

}
