// Stand-in for the activity base class that adds an observer for the back invoker.
package b;

public class n_2 {
    /** The dispatcher whose back invoker is observed. */
    public D_2 backInvokerDispatcher;

    public static void _access$addObserverForBackInvoker(n_2 activity, D_2 dispatcher) {
        activity.backInvokerDispatcher = dispatcher;
    }
}
