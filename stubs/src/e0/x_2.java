// Stand-in for WorkManager's "success" operation state.
package e0;

public class x_2 extends D_2 {
}
