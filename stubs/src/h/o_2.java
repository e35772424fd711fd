// Stand-in for a serial executor; c() starts its next task.
package h;

public interface o_2 {
    void c();
}
