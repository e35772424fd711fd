// Stand-in for the view helper that requests insets.
package I;

import android.view.View;

public final class E_2 {
    public static void c(View view) {
        view.requestApplyInsets();
    }
}
