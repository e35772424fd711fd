// Stand-in for a primitive constructor; a is its key class.
package A0;

public class n_2 {
    public Class<?> a;
}
