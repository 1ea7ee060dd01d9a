/*
 * Wraps an mn node; toString renders it as Removed[node].
 */
package unnamed;

public final class RemovedEntry {
    public final mn entry;

    public RemovedEntry(mn node) {
        this.entry = node;
    }

    @Override
    public final String toString() {
        return "Removed[" + this.entry + "]";
    }
}
