// Stand-in for the Flutter engine's plug-in interface, which no registry here serves.
package z1;

public interface b_2 {
    void onAttachedToEngine(a_2 binding);

    void onDetachedFromEngine(a_2 binding);
}
