// Stand-in for a lifecycle mutable live data (lifecycle-livedata is not a dependency).
package androidx.lifecycle;

public class E_2 {
    /** The last posted value. */
    public volatile Object value;

    public void postValue(Object value) {
        this.value = value;
    }
}
