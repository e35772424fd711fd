// Stand-in for an emoji processing callback.
package N;

public interface p_2 {
    Object a();

    boolean f(CharSequence sequence, int start, int end, x_2 rasterizer);
}
