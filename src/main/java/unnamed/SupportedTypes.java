/*
 * Holds a static set built once, at class initialization, from the array that j50.a.a() returns.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;

public abstract class SupportedTypes {

    public static final HashSet knownTypes = new HashSet<>(Arrays.asList(j50.a.a()));
}
