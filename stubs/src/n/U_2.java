// Stand-in for a typeface callback.
package n;

import android.graphics.Typeface;

public interface U_2 {
    void b(Typeface typeface);
}
