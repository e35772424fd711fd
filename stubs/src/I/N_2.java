// Stand-in for the view helper that hands out one animator per view.
package I;

import android.view.View;

import java.util.WeakHashMap;

public final class N_2 {
    public static WeakHashMap<View, S_2> a = new WeakHashMap<>();

    public static synchronized S_2 a(View view) {
        return a.computeIfAbsent(view, S_2::new);
    }
}
