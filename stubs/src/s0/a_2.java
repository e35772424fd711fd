// Stand-in for a listenable future.
package s0;

public interface a_2 {
}
