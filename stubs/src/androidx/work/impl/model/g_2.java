// Stand-in for WorkManager's work id: a work spec id and its generation.
package androidx.work.impl.model;

import java.util.Objects;

public final class g_2 {
    /** The work spec id. */
    public String a;
    /** The generation. */
    public int b;

    @Override
    public boolean equals(Object other) {
        return other instanceof g_2 && Objects.equals(a, ((g_2) other).a) && b == ((g_2) other).b;
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b);
    }
}
