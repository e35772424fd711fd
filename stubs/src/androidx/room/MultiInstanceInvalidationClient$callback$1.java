// Stand-in for the invalidation callback of Room's multi-instance invalidation client.
package androidx.room;

public class MultiInstanceInvalidationClient$callback$1 {
    /** Tells the client's tracker that the tables changed. */
    public static void a(MultiInstanceInvalidationClient client, String[] tables) {
        client.invalidationTracker.notifyObserversByTableNames(tables);
    }
}
