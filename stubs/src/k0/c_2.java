// Stand-in for a constraint listener.
package k0;

public interface c_2 {
    void a(Object state);
}
