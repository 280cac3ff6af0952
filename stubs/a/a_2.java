// Stand-in for AndroidX's permission helpers (renamed): each hands on to the Android framework.
package a;

import android.app.Activity;
import android.content.Context;

public final class a_2 {
    public static int f(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void Q(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
