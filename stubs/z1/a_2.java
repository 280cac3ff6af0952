// Stand-in for the Flutter engine's binding for a plug-in: the application context and the messenger.
package z1;

import android.content.Context;

import java.util.Map;

public final class a_2 {
    public final Context a;
    /** The messenger: each channel's name mapped to its handler. */
    public final Map<String, d2.k_2> c;

    public a_2(Context context, Map<String, d2.k_2> messenger) {
        this.a = context;
        this.c = messenger;
    }
}
