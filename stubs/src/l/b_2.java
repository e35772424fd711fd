// Stand-in for an action mode.
package l;

public class b_2 {
}
