// Stand-in for WorkManager's "retry" worker result.
package e0;

public final class o_2 {
}
