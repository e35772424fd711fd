// Stand-in for the compat delegate whose action mode is being destroyed.
package h;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import I.S_2;

import l.b_2;

public class C_2 {
    /** The window. */
    public Window o;
    /** The callback that hears about action modes. */
    public Object q;
    /** The current action mode. */
    public b_2 x_3;
    /** The action mode view. */
    public View y;
    /** The action mode popup. */
    public PopupWindow z;
    /** The pending runnable that shows the popup. */
    public Runnable A;
    /** The action mode view's fade animator. */
    public S_2 B;
    /** The sub-decor view. */
    public ViewGroup D;

    /** Updates the back invoker; nothing here depends on it. */
    public void K() {
    }
}
