// Stand-in for the Flutter engine's permission-result listener.
package d2;

public interface o_2 {
    boolean a(int requestCode, String[] permissions, int[] grantResults);
}
