// Stand-in for a fetch result: a is the value, b the result code (0 on success).
package F;

public class j_2 {
    public final Object a;
    public final int b;

    public j_2(Object a, int b) {
        this.a = a;
        this.b = b;
    }
}
