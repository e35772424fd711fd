// Stand-in for WorkManager's execution listener.
package f0;

import androidx.work.impl.model.g_2;

public interface c_2 {
    void e(g_2 id, boolean needsReschedule);
}
