// Stand-in for a SQLite query.
package V;

public interface h_2 {
    String getSql();

    int getArgCount();

    void bindTo(g_2 statement);
}
