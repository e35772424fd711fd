// Stand-in for the delayed runnable kind 1 posts; it only carries its context and kind.
package T;

import android.content.Context;

public class g_2 implements Runnable {
    private final Context a;
    private final int b;

    public g_2(Context a, int b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
    }
}
