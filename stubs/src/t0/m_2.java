// Stand-in for a primitive wrapper; c() is its input class.
package t0;

public interface m_2 {
    Class<?> c();
}
