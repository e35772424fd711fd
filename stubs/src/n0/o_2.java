// Stand-in for WorkManager's stop-work runnable; it carries what to stop and why.
package n0;

import f0.t_2;

public class o_2 implements Runnable {
    public final f0.o_2 a;
    public final t_2 b;
    public final boolean c;
    public final int d;

    public o_2(f0.o_2 processor, t_2 token, boolean stopInForeground, int reason) {
        this.a = processor;
        this.b = token;
        this.c = stopInForeground;
        this.d = reason;
    }

    /** The stop itself belongs to the processor, which this build does not model. */
    @Override
    public void run() {
    }
}
