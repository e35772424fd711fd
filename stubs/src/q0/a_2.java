// Stand-in for the constraint-tracking worker's log tag holder.
package q0;

public final class a_2 {
    public static final String a = "ConstraintTrkngWrkr";
}
