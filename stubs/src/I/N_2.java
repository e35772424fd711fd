// Stand-in for the view helper that hands out one animator per view.
package I;

import android.view.View;

import java.util.WeakHashMap;

public final class N_2 {
    public static WeakHashMap<View, S_2> a;

    public static synchronized S_2 a(View view) {
        if (a == null) {
            a = new WeakHashMap<>();
        }
        S_2 animator = a.get(view);
        if (animator == null) {
            animator = new S_2(view);
            a.put(view, animator);
        }
        return animator;
    }
}
