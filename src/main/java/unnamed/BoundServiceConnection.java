/*
 * Combines ConnectionListener with Android's ServiceConnection into one abstract type for
 * subclasses.
 */
package unnamed;

import android.content.ServiceConnection;

public abstract class BoundServiceConnection implements ConnectionListener, ServiceConnection {}
