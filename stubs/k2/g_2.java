// Stand-in for Kotlin's unit (renamed): its one value.
package k2;

public final class g_2 {
    public static final g_2 a = new g_2();

    private g_2() {
    }
}
