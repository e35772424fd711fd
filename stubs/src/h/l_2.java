// Stand-in for the callback told when a support action mode finishes.
package h;

import l.b_2;

public interface l_2 {
    void onSupportActionModeFinished(b_2 mode);
}
