// Stand-in for the activity base class that adds an observer for the back invoker.
package b;

import java.util.ArrayList;
import java.util.List;

public class n_2 {
    /** The dispatchers added so far. */
    public final List<D_2> backInvokerDispatchers = new ArrayList<>();

    private void addObserverForBackInvoker(D_2 dispatcher) {
        backInvokerDispatchers.add(dispatcher);
    }

    public static void _access$addObserverForBackInvoker(n_2 activity, D_2 dispatcher) {
        activity.addObserverForBackInvoker(dispatcher);
    }
}
