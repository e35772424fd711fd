// Stand-in for a settable future.
package o0;

import s0.a_2;

public class k_2 extends i {
    public void j(Object value) {
        complete(value);
    }

    public void k(Throwable failure) {
        complete(failure);
    }

    /** Takes the other future as its outcome. */
    public void l(a_2 future) {
        complete(future);
    }
}
