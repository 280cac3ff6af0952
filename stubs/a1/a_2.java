// Stand-in for the Flutter engine's method channel: it puts its handler in the messenger under its name.
package a1;

import d2.k_2;

import java.util.Map;

public final class a_2 {
    public final Map<String, k_2> messenger;
    public final String name;

    public a_2(Map<String, k_2> messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the channel's handler; null takes it away. */
    public final void T(k_2 handler) {
        if (handler == null) {
            this.messenger.remove(this.name);
        } else {
            this.messenger.put(this.name, handler);
        }
    }
}
