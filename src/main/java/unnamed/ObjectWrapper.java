/*
 * Wraps an arbitrary object, passing the Play services IObjectWrapper descriptor string to t70.
 */
package unnamed;

public final class ObjectWrapper extends t70 {
    public final Object wrapped;

    public ObjectWrapper(Object obj) {
        super("com.google.android.gms.dynamic.IObjectWrapper");
        this.wrapped = obj;
    }
}
