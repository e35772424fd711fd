// Stand-in for a primitive constructor; a is its key class.
package A0;

public class n_2 {
    public final Class<?> a;

    public n_2(Class<?> a) {
        this.a = a;
    }
}
