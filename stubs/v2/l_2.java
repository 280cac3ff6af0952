// Stand-in for Kotlin's one-argument function (renamed).
package v2;

public interface l_2 {
    Object f(Object arg);
}
