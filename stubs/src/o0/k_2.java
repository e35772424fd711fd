// Stand-in for a settable future.
package o0;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import s0.a_2;

public class k_2 extends i {
    /** Completes with the value. */
    public boolean j(Object value) {
        return complete(value, null);
    }

    /** Completes with the failure. */
    public boolean k(Throwable failure) {
        return complete(null, failure);
    }

    /** Completes with the other future's outcome once that one completes. */
    public boolean l(a_2 future) {
        future.addListener(() -> {
            try {
                j(future.get());
            } catch (ExecutionException e) {
                k(e.getCause());
            } catch (CancellationException e) {
                cancel(false);
            } catch (InterruptedException e) {
                k(e);
            }
        }, Runnable::run);
        return !isDone();
    }
}
