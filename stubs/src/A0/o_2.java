// Stand-in for the registry key of a primitive constructor: key class and primitive class.
package A0;

import java.util.Objects;

public final class o_2 {
    private final Class<?> keyClass;
    private final Class<?> primitiveClass;

    public o_2(Class<?> keyClass, Class<?> primitiveClass) {
        this.keyClass = keyClass;
        this.primitiveClass = primitiveClass;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof o_2 && keyClass == ((o_2) other).keyClass
                && primitiveClass == ((o_2) other).primitiveClass;
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyClass, primitiveClass);
    }
}
