/*
 * List helpers.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Returns an immutable one-element list, so add, remove and set throw.
 */
public final class ListUtils {
    public static List listOf(Object item) {
        return Collections.singletonList(item);
    }
}
