// Stand-in for the Flutter engine's log: it hands the message on to android.util.Log.
package a1;

import android.util.Log;

public final class h_2 {
    public static void p(String message) {
        Log.e("AudioPlugin", message);
    }
}
