package app.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Attributes;

public class RoutingTest {

    @Test
    public void pathMustStartAndEndWithSlash() {
        Attributes attributes = new Attributes();
        for (String path : new String[]{"/", "/a/"}) {
            PathPrefixRoute route = new PathPrefixRoute("r", path, attributes);
            assertEquals(path, route.path);
            assertTrue(route.enabled);
            assertSame(attributes, route.attributes);
        }
        String[][] rejected = {
            {"", "Path should start with a slash '/'."},
            {"a/", "Path should start with a slash '/'."},
            {"/a", "Path should end with a slash '/'"},
        };
        for (String[] c : rejected) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> new PathPrefixRoute("r", c[0], attributes));
            assertEquals(c[0], c[1], e.getMessage());
        }
        assertThrows(NullPointerException.class, () -> new PathPrefixRoute("r", null, attributes));
    }

    @Test
    public void payloadKindFollowsTheSource() {
        PayloadSource text = new PayloadSource("x");
        assertEquals(0, text.kind);
        assertEquals("x", text.text);
        PayloadSource bytes = new PayloadSource(new byte[]{1});
        assertEquals(1, bytes.kind);
        assertNull(bytes.text);
        assertThrows(NullPointerException.class, () -> new PayloadSource((byte[]) null));
    }
}
