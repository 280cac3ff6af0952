/*
 * Drives AudioPlugin through one session the way a host app would, printing each reply instead of
 * asserting on it. Host plays the engine and the phone, and print swaps a recording's WAV bytes
 * for a header summary so the output stays readable.
 */
package app.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part for AudioPlugin under Robolectric and sends it one call of each
 * kind, printing every reply. Run with {@code mvn -B test -Dtest=AudioChannelExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioChannelExample {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.addDevices();
        // The microphone tone has to be set before startMonitor and record open an input.
        Host.tone(8000);
        print("hasMicPermission", host.send("hasMicPermission"));
        Host.Reply ensure = host.send("ensureMicPermission");
        // ensureMicPermission stays unanswered until the grant is delivered, so its reply is
        // printed only after answerPermission.
        host.answerPermission(true);
        print("ensureMicPermission", ensure);
        print("hasMicPermission", host.send("hasMicPermission"));
        print("listDevices", host.send("listDevices"));
        print("playPink", host.send("playPink", "duration_ms", 200));
        print("stopPink", host.send("stopPink"));
        print("startMonitor", host.send("startMonitor"));
        // Gives the monitor time to read chunks and publish levels before readLevel.
        Thread.sleep(200);
        print("readLevel", host.send("readLevel"));
        print("stopMonitor", host.send("stopMonitor"));
        // record replies from another thread, so await idles the main looper until that reply
        // arrives.
        print("record", Host.await(host.send("record", "duration_ms", 500, "play_pink", true)));
        print("unknownMethod", host.send("unknownMethod"));
    }

    private static void print(String method, Host.Reply reply) {
        Object shown = reply;
        if (reply.value instanceof Map && ((Map<?, ?>) reply.value).get("wav") instanceof byte[]) {
            Map<Object, Object> copy = new LinkedHashMap<>((Map<?, ?>) reply.value);
            copy.put("wav", describeWav((byte[]) copy.get("wav")));
            shown = copy;
        }
        System.out.println(method + " -> " + shown);
    }

    /**
     * Reads the 44-byte WAV header fields at their little-endian offsets, for example the sample
     * rate at byte 24 and the data length at byte 40.
     */
    private static String describeWav(byte[] wav) {
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        return "WAV of " + wav.length + " bytes {riff_size=" + header.getInt(4) + ", format=" + header.getShort(20)
                + ", channels=" + header.getShort(22) + ", sample_rate=" + header.getInt(24) + ", byte_rate=" + header.getInt(28)
                + ", block_align=" + header.getShort(32) + ", bits=" + header.getShort(34) + ", data=" + header.getInt(40) + "}";
    }
}
