// Stand-in for the view helper that hands out one animator per view.
package I;

import android.view.View;

import java.util.WeakHashMap;

public final class N_2 {
    private static final WeakHashMap<View, S_2> animators = new WeakHashMap<>();

    public static synchronized S_2 a(View view) {
        return animators.computeIfAbsent(view, S_2::new);
    }
}
