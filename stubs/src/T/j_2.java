// Stand-in for the API 28 handler helper.
package T;

import android.os.Handler;
import android.os.Looper;

public final class j_2 {
    public static Handler a(Looper looper) {
        return Handler.createAsync(looper);
    }
}
