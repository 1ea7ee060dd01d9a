/*
 * What enqueueing unique work does with work of the same name.
 */
package unnamed;

public enum ExistingPolicy {
    REPLACE,
    KEEP
}
