// Stand-in for an animator listener of the kind given, acting on its target.
package h;

public class t_2 {
    public t_2(int kind, Object target) {
    }
}
