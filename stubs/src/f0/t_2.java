// Stand-in for WorkManager's start/stop token for a work id.
package f0;

import androidx.work.impl.model.g_2;

public class t_2 {
    public t_2(g_2 id) {
    }
}
