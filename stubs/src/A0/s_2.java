// Stand-in for WorkManager's task executor.
package A0;

public interface s_2 {
    /** Runs the runnable on the task thread. */
    void j(Runnable runnable);
}
