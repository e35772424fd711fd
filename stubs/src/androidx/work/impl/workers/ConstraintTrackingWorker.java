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

    /** The foreground info future (never completed here). */
    public a_2 a() {
        return new k_2();
    }
}
