/*
 * Subclass of f70 that only keeps a dn delegate in a final field.
 */
package unnamed;

public final class ObjectDelegate extends f70 {
    public final dn delegate;

    public ObjectDelegate(dn delegate) {
        this.delegate = delegate;
    }
}
