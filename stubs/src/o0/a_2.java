// Stand-in for the cancellation marker an abstract future stores as its value.
package o0;

public final class a_2 {
}
