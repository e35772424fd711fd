/*
 * Holds a named route whose path must begin and end with a slash; the constructor rejects any
 * other path and always sets enabled to true.
 */
package app.routing;

import support.Attributes;

public final class PathPrefixRoute {
    public final String name;
    public final String path;
    public final boolean enabled;
    public final Attributes attributes;

    public PathPrefixRoute(String name, String path, Attributes attributes) {
        if (path.isEmpty() || path.charAt(0) != '/') {
            throw new IllegalArgumentException("Path should start with a slash '/'.");
        }
        // The first check has already passed here, so "/api" fails on this check while "/" and
        // "/api/" are accepted.
        if (!path.endsWith("/")) {
            throw new IllegalArgumentException("Path should end with a slash '/'");
        }
        this.name = name;
        this.path = path;
        this.enabled = true;
        this.attributes = attributes;
    }
}
