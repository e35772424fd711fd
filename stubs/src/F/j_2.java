// Stand-in for a fetch result: a is the value, b the result code (0 on success).
package F;

public class j_2 {
    public Object a;
    public int b;
}
