// Stand-in for an action mode callback.
package l;

import android.view.MenuItem;

import m.n_2;

public interface a_2 {
    boolean b(b_2 mode, n_2 menu);

    boolean c(b_2 mode, n_2 menu);

    boolean d(b_2 mode, MenuItem item);

    void e(b_2 mode);
}
