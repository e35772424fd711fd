// Stand-in for a fragment activity (fragment is not a dependency).
package androidx.fragment.app;

import b.n_2;

public class j_2 extends n_2 {
}
