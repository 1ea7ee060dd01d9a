/*
 * Data map built from a push message bundle.
 */
package unnamed;

public final class PushData extends DataMap {
    public PushData(int capacity) {}
}
