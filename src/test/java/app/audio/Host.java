package app.audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part under Robolectric, as the engine does for a registered plug-in: it attaches
 * AudioPlugin to an engine binding and an activity binding, sends calls on the channel that the
 * plug-in registered, and plays the phone (devices, microphone, permission dialog).
 */
final class Host {
    static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final Map<String, d2.k_2> messenger = new HashMap<>();
    final z1.a_2 engine = new z1.a_2(activity.getApplicationContext(), messenger);
    final c1.p_2 activityBinding = new c1.p_2(activity);
    final AudioPlugin plugin = new AudioPlugin();

    Host() {
        plugin.onAttachedToEngine(engine);
        plugin.onAttachedToActivity(activityBinding);
    }

    /** Sends a call on the plug-in's channel, the one entry in the messenger. */
    Reply send(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        messenger.values().iterator().next().r(new c1.m_2(method, arguments), reply);
        return reply;
    }

    /** Idles the main looper until the reply has come, for replies posted from another thread. */
    static Reply await(Reply reply) throws InterruptedException {
        for (int i = 0; i < 2000 && !reply.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return reply;
    }

    /** Answers the activity's last permission request as a user would, and hands the result on. */
    void answerPermission(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (allow) {
            grantMic();
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? 0 : -1);
        deliver(request.requestCode, request.requestedPermissions, results);
    }

    /** Hands a permission result to the activity binding's listeners; true when one took it. */
    boolean deliver(int requestCode, String[] permissions, int[] results) {
        boolean handled = false;
        for (d2.o_2 listener : activityBinding.b) {
            handled |= listener.a(requestCode, permissions, results);
        }
        return handled;
    }

    void grantMic() {
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
    }

    /** Puts one input (id 1) and one output (id 2) on the AudioManager. */
    void addDevices() {
        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        shadowOf(audioManager).addInputDevice(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Built-in mic", true), false);
        shadowOf(audioManager).addOutputDevice(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Speaker", false), false);
    }

    private static AudioDeviceInfo device(int type, int id, String name, boolean source) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(info, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        // AudioPort.ROLE_SOURCE is 1, ROLE_SINK 2; the builder makes every type an output's.
        ReflectionHelpers.setField(port, "mRole", source ? 1 : 2);
        if (source) {
            ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type));
        }
        ReflectionHelpers.setField(port, "mName", name);
        return info;
    }

    /** Makes the microphone hear a 1 kHz sine of this amplitude, as 16-bit PCM at 48 kHz. */
    static void tone(int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long index;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int pos = offset; pos + 1 < offset + size; pos += 2) {
                    int sample = (int) Math.round(amplitude * Math.sin(2 * Math.PI * 1000 * index++ / 48000));
                    data[pos] = (byte) sample;
                    data[pos + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
    }

    /** What the plug-in answered to one call. */
    static final class Reply implements c2.m_2 {
        volatile boolean done;
        volatile Object value;
        volatile String error;
        volatile boolean notImplemented;

        @Override
        public void a() {
            notImplemented = true;
            done = true;
        }

        @Override
        public void b(String code, String message, Object details) {
            error = code;
            done = true;
        }

        @Override
        public void c(Object result) {
            value = result;
            done = true;
        }

        @Override
        public String toString() {
            if (!done) {
                return "(no reply yet)";
            }
            return notImplemented ? "not implemented" : error != null ? "error " + error : String.valueOf(value);
        }
    }
}
