// Stand-in for the helper that binds query arguments to a statement.
package n1;

import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteProgram;

public final class b_2 {
    /** Binds each argument at its 1-based index (null args bind nothing). */
    public static void c(SupportSQLiteProgram statement, Object[] args) {
        SimpleSQLiteQuery.bind(statement, args);
    }
}
