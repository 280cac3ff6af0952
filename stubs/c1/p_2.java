// Stand-in for the Flutter engine's activity binding: the activity and its permission-result listeners.
package c1;

import android.app.Activity;

import java.util.HashSet;

public final class p_2 implements a2.b_2 {
    public final Activity a;
    public final HashSet<d2.o_2> b = new HashSet<>();

    public p_2(Activity activity) {
        this.a = activity;
    }
}
