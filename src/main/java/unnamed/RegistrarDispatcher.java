/*
 * Chooses between two static TransportRegistrar methods by kind when asked to transform a
 * ComponentLookup, and offers helpers that throw IllegalArgumentException.
 */
package unnamed;

import com.google.firebase.datatransport.TransportRegistrar;

public final class RegistrarDispatcher implements Transformer {
    public final int kind;

    public RegistrarDispatcher(int i) {
        this.kind = i;
    }

    public static void throwIllegal(String str, int i, Object obj) {
        // Parts are joined without separators: throwIllegal("x", 3, "y") gives the message "x3y".
        throw new IllegalArgumentException(str + i + obj);
    }

    public static void throwIllegalPair(String str, Object obj, Object obj2) {
        throw new IllegalArgumentException(str + obj + obj2);
    }

    @Override
    public Object transform(ComponentLookup container) {
        switch (this.kind) {
            // Kind 0 calls b; every other kind calls a.
            case 0:
                return TransportRegistrar.b(container);
            default:
                return TransportRegistrar.a(container);
        }
    }
}
