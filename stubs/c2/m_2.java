// Stand-in for the Flutter engine's method-call result, a reply that can also say "not implemented".
package c2;

public interface m_2 extends d2.l_2 {
    void a();
}
