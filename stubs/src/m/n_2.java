// Stand-in for a menu builder.
package m;

public class n_2 {
}
