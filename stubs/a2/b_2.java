// Stand-in for the Flutter engine's activity binding interface.
package a2;

public interface b_2 {
}
