// Stand-in for the runnable that tells a callback its request failed.
package F;

import d0.i;

public class b_2 implements Runnable {
    private final i callback;
    private final int code;

    public b_2(i callback, int code) {
        this.callback = callback;
        this.code = code;
    }

    @Override
    public void run() {
        callback.onFailed(code);
    }
}
