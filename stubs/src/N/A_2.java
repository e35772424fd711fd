// Stand-in for the spannable wrapper that emoji spans are added to.
package N;

import android.text.Spannable;

public class A_2 {
    private final Spannable text;

    public A_2(Spannable text) {
        this.text = text;
    }

    public void setSpan(Object what, int start, int end, int flags) {
        text.setSpan(what, start, end, flags);
    }
}
