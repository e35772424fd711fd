// Stand-in for WorkManager's worker wrapper; s is its worker result future.
package f0;

import o0.k_2;

public class E_2 {
    public final k_2 s = new k_2();
}
