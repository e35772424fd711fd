// Stand-in for an emoji rasterizer; c holds its flags.
package N;

public class x_2 {
    public int c;
}
