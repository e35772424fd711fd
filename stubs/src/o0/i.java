// Stand-in for an abstract future: it stores its value, failure or cancellation.
package o0;

public abstract class i implements s0.a_2 {
    /** The value, the failure or (once cancelled) an o0.a_2; null while pending. */
    public volatile Object a;

    /** Stores the outcome unless one is stored already. */
    final synchronized void complete(Object outcome) {
        if (a == null) {
            a = outcome;
        }
    }

    public void cancel(boolean mayInterruptIfRunning) {
        complete(new a_2());
    }
}
