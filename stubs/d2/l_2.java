// Stand-in for the Flutter engine's reply to a method call.
package d2;

public interface l_2 {
    /** Answers with an error. */
    void b(String code, String message, Object details);

    /** Answers with a value. */
    void c(Object value);
}
