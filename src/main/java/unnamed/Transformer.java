/*
 * Single-method contract that maps a ComponentLookup value to an arbitrary result object.
 */
package unnamed;

public interface Transformer {

    Object transform(ComponentLookup ct);
}
