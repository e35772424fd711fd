// Stand-in for a SQLite program that arguments are bound to.
package V;

import androidx.sqlite.db.SupportSQLiteProgram;

public interface g_2 extends SupportSQLiteProgram {
}
