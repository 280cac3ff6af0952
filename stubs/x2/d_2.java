// Stand-in for Kotlin's default random (renamed): it hands on to java.util.Random.
package x2;

import java.util.Random;

public final class d_2 {
    public static final d_2 e = new d_2();
    private final Random random = new Random();

    public final Random a() {
        return this.random;
    }
}
