// Stand-in for the span drawn for an emoji.
package N;

public class y_2 {
    public y_2(x_2 rasterizer) {
    }
}
