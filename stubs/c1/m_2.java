// Stand-in for the Flutter engine's method call: the method's name and its arguments.
package c1;

import java.util.Map;

public final class m_2 {
    public final String f;
    public final Map<String, Object> arguments;

    public m_2(String method, Map<String, Object> arguments) {
        this.f = method;
        this.arguments = arguments;
    }

    /** The argument under this key, or null. */
    public final Object y(String key) {
        return this.arguments == null ? null : this.arguments.get(key);
    }
}
