/*
 * Fingerprint manager calls of releases before Android P.
 */
package unnamed;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;

@SuppressWarnings("deprecation")
public final class FingerprintHelper {
    public static FingerprintManager getManager(Context context) {
        // getSystemService returns null on a device without the fingerprint service, so callers
        // must check before they use the other helpers.
        return context.getSystemService(FingerprintManager.class);
    }

    public static boolean hasEnrolled(FingerprintManager manager) {
        // hasEnrolledFingerprints and isHardwareDetected both need the USE_FINGERPRINT permission.
        return manager.hasEnrolledFingerprints();
    }

    public static boolean isHardwareDetected(FingerprintManager manager) {
        return manager.isHardwareDetected();
    }

    public static FingerprintManager.CryptoObject toCryptoObject(CryptoWrapper wrapper) {
        // Wraps the very cipher the wrapper holds, so a successful authentication unlocks that
        // cipher object.
        return new FingerprintManager.CryptoObject(wrapper.cipher);
    }

    public static void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject crypto,
            CancellationSignal signal, int flags, FingerprintManager.AuthenticationCallback callback, Handler handler) {
        // Callbacks arrive on the given handler's thread. The signal lets the request be
        // cancelled, and flags are meant to be 0.
        manager.authenticate(crypto, signal, flags, callback, handler);
    }
}
