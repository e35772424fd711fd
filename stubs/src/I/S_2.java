// Stand-in for a view property animator.
package I;

import android.view.View;

import h.t_2;

public class S_2 {
    private final View view;

    public S_2(View view) {
        this.view = view;
    }

    /** Cancels the view's animation. */
    public void b() {
        view.animate().cancel();
    }

    /** Animates the view's alpha. */
    public void a(float alpha) {
        view.animate().alpha(alpha);
    }

    /** Sets the end listener; nothing here runs it. */
    public void d(t_2 listener) {
    }
}
