// Stand-in for the primitive type that primitive constructors are registered for.
package B0;

public final class j_2 {
}
