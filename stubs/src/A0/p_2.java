// Stand-in for a primitive registry builder: a holds the constructors, b the wrappers.
package A0;

import java.util.HashMap;

public class p_2 {
    public final HashMap<Object, Object> a = new HashMap<>();
    public final HashMap<Object, Object> b = new HashMap<>();
}
