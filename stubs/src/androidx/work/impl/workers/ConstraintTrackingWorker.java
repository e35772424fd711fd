// Stand-in for WorkManager's constraint-tracking worker (WorkManager is not a dependency).
package androidx.work.impl.workers;

import o0.k_2;

import s0.a_2;

public class ConstraintTrackingWorker {
    /** Lock for j and k. */
    public final Object i_2 = new Object();
    /** Set when the constraints are not met. */
    public volatile boolean j;
    /** The worker's result future. */
    public final k_2 k = new k_2();

    /** Foreground info: like a worker that provides none, a failed future. */
    public a_2 a() {
        k_2 future = new k_2();
        future.k(new IllegalStateException("Worker provides no foreground info"));
        return future;
    }
}
