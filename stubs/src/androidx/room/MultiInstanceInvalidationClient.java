// Stand-in for Room's internal multi-instance invalidation client (room-runtime's own class is left out of the build).
package androidx.room;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Executor;

public class MultiInstanceInvalidationClient {
    final InvalidationTracker invalidationTracker;

    /** The shape InvalidationTracker uses; this stand-in binds to no service. */
    public MultiInstanceInvalidationClient(Context context, String name, Intent serviceIntent,
                                           InvalidationTracker invalidationTracker, Executor executor) {
        this.invalidationTracker = invalidationTracker;
    }

    /** Nothing is bound, so there is nothing to unbind. */
    public void stop() {
    }
}
