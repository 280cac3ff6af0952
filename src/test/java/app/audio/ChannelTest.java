/*
 * Checks the plug-in's channel wiring and microphone-permission flow through Host: how the handler
 * is registered and removed, how one outstanding permission request is held and answered, how
 * devices are listed, and the not-implemented reply for unknown methods.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private Host host;

    @Before
    public void attach() {
        host = new Host();
    }

    @Test
    public void attachRegistersTheHandlerAndDetachTakesItAway() {
        assertEquals(1, host.messenger.size());
        // Detaching for a configuration change and reattaching must leave the plug-in as the one
        // and only permission-result listener.
        host.plugin.onDetachedFromActivityForConfigChanges();
        host.plugin.onReattachedToActivityForConfigChanges(host.activityBinding);
        assertEquals(List.of(host.plugin), List.copyOf(host.activityBinding.b));
        host.plugin.onDetachedFromEngine(host.engine);
        assertTrue(host.messenger.isEmpty());
    }

    @Test
    public void ensureMicPermissionAsksOnceAndAnswersTheGrant() {
        assertEquals(false, host.send("hasMicPermission").value);
        Host.Reply asked = host.send("ensureMicPermission");
        // The first request stays pending until a result is delivered, and a second call made
        // meanwhile answers false at once.
        assertFalse(asked.done);
        assertEquals(false, host.send("ensureMicPermission").value);
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(39441, request.requestCode);
        assertArrayEquals(new String[]{Host.RECORD_AUDIO}, request.requestedPermissions);
        host.answerPermission(true);
        assertEquals(true, asked.value);
        assertEquals(true, host.send("hasMicPermission").value);
        assertEquals(true, host.send("ensureMicPermission").value);
    }

    @Test
    public void ensureMicPermissionAnswersFalseOnDenialAnEmptyResultOrNoActivity() {
        Host.Reply denied = host.send("ensureMicPermission");
        host.answerPermission(false);
        assertEquals(false, denied.value);
        Host.Reply empty = host.send("ensureMicPermission");
        // An empty result for the plug-in's own request code is still taken, since deliver returns
        // true, and it answers false.
        assertTrue(host.deliver(39441, new String[0], new int[0]));
        assertEquals(false, empty.value);
        // Once the activity is detached, the call answers false without waiting for any result.
        host.plugin.onDetachedFromActivity();
        assertEquals(false, host.send("ensureMicPermission").value);
    }

    @Test
    public void otherRequestCodesAreLeftToOtherListeners() {
        Host.Reply pending = host.send("ensureMicPermission");
        // A foreign request code is not taken, and the pending reply stays open.
        assertFalse(host.deliver(1, new String[]{Host.RECORD_AUDIO}, new int[]{0}));
        assertFalse(pending.done);
    }

    @Test
    public void listDevicesDescribesEveryInputAndOutput() {
        host.addDevices();
        assertEquals(Arrays.asList(
                Map.of("id", 1, "name", "Built-in mic", "type", 15, "is_source", true),
                Map.of("id", 2, "name", "Speaker", "type", 2, "is_source", false)), host.send("listDevices").value);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        assertTrue(host.send("unknownMethod").notImplemented);
        // A null method name gets the same answer as an unknown one.
        assertTrue(host.send(null).notImplemented);
    }
}
