// Stand-in for WorkManager's processor: a lock and its execution listeners.
package f0;

import java.util.ArrayList;

public class o_2 {
    /** The listeners, called while k is held. */
    public final ArrayList<c_2> j = new ArrayList<>();
    /** The processor's lock. */
    public final Object k = new Object();
}
