/*
 * Checks two constructor rules. A route path must start and end with a slash, and each failure
 * carries an exact message. A payload source records kind 0 for a String and 1 for a byte array,
 * and a null argument throws NullPointerException.
 */
package app.routing;

import static org.junit.Assert.*;

import org.junit.Test;

public class RoutingTest {

    @Test
    public void pathMustStartAndEndWithSlash() {
        for (String path : new String[]{"/", "/a/"}) {
            assertTrue(new PathPrefixRoute("r", path, null).enabled);
        }
        // The empty path is expected to fail on the start check, and "/a" passes the start check
        // but fails the end check.
        String[][] rejected = {
            {"", "Path should start with a slash '/'."},
            {"a/", "Path should start with a slash '/'."},
            {"/a", "Path should end with a slash '/'"},
        };
        for (String[] c : rejected) {
            assertEquals(c[1], assertThrows(IllegalArgumentException.class, () -> new PathPrefixRoute("r", c[0], null)).getMessage());
        }
        assertThrows(NullPointerException.class, () -> new PathPrefixRoute("r", null, null));
    }

    @Test
    public void payloadKindFollowsTheSource() {
        assertEquals(0, new PayloadSource("x").kind);
        assertEquals(1, new PayloadSource(new byte[0]).kind);
        assertThrows(NullPointerException.class, () -> new PayloadSource((byte[]) null));
    }
}
