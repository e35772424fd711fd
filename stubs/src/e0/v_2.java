// Stand-in for WorkManager's "failure" operation state; c is the cause.
package e0;

public class v_2 extends D_2 {
    public Throwable c;
}
