// Stand-in for the Flutter engine's method-call handler.
package d2;

public interface k_2 {
    void r(c1.m_2 call, c2.m_2 result);
}
