// Stand-in for the attributes a route carries; PathPrefixRoute only holds them.
package support;

public final class Attributes {
}
