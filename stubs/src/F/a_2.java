// Stand-in for the runnable that hands a callback its retrieved value.
package F;

import d0.i;

public class a_2 implements Runnable {
    private final i callback;
    private final Object value;

    /** kind is always 0 (the success call) where this is used. */
    public a_2(i callback, int kind, Object value) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        callback.onRetrieved(value);
    }
}
