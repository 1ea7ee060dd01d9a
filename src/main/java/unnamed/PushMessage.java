/*
 * A delivered push message: its bundle and the data map built from it once.
 */
package unnamed;

import android.os.Bundle;

public final class PushMessage {
    public final Bundle bundle;
    public DataMap data;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
