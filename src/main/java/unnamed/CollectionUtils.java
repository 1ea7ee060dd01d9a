/*
 * Collection helpers.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtils {
    public static Set toSet(Set items) {
        // Returns a new LinkedHashSet that keeps the input's iteration order; a null argument
        // throws NullPointerException.
        return new LinkedHashSet(items);
    }
}
