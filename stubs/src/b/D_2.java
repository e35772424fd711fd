// Stand-in for the back-press dispatcher.
package b;

public class D_2 {
}
