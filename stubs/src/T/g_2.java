// Stand-in for the delayed runnable kind 1 posts.
package T;

import android.content.Context;

public class g_2 implements Runnable {
    public g_2(Context a, int b) {
    }

    @Override
    public void run() {
    }
}
