// Stand-in for WorkManager's operation interface; b is the "in progress" state.
package e0;

public interface y_2 {
    D_2 b = new D_2();
}
