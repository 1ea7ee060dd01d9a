/*
 * Single-method contract that maps an mb value to an arbitrary result object.
 */
package unnamed;

public interface Transformer {

    Object transform(mb ct);
}
