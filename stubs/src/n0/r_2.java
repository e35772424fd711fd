// Stand-in for WorkManager's foreground runnable: d is its future, g its worker.
package n0;

import androidx.work.impl.workers.ConstraintTrackingWorker;

import o0.k_2;

public class r_2 {
    public final k_2 d = new k_2();
    public ConstraintTrackingWorker g;
}
