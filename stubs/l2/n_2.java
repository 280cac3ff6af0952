// Stand-in for Kotlin's mapOf (renamed): a map of the pairs, in their order.
package l2;

import java.util.LinkedHashMap;
import java.util.Map;

import k2.b_2;

public final class n_2 {
    public static Map<Object, Object> P(b_2[] pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (b_2 pair : pairs) {
            map.put(pair.a, pair.b);
        }
        return map;
    }
}
