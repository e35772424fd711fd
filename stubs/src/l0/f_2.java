// Stand-in for a constraint tracker; e is its current state.
package l0;

public class f_2 {
    public volatile Object e;
}
