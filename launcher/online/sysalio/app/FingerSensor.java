/*
 * Stand-in for the fingerprint sensor: Robolectric's prompt answers without the prompt's crypto
 * object, so this shadow keeps it and a touch hands it back to the prompt's callback, as the
 * device does once the finger is accepted.
 */
package online.sysalio.app;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.concurrent.Executor;

@Implements(BiometricPrompt.class)
public class FingerSensor extends ShadowBiometricPrompt {
    private static BiometricPrompt.CryptoObject crypto;
    private static CancellationSignal signal;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    @Override
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal signal, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        FingerSensor.crypto = crypto;
        FingerSensor.signal = signal;
        FingerSensor.executor = executor;
        FingerSensor.callback = callback;
        super.authenticate(crypto, signal, executor, callback);
    }

    /** A finger on the prompt still showing, accepted or not; false when none is showing. */
    public static boolean touch(boolean accepted) {
        BiometricPrompt.AuthenticationCallback target = callback;
        if (target == null || signal.isCanceled()) return false;
        if (!accepted) {
            executor.execute(target::onAuthenticationFailed);
            return true;
        }
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(crypto, 2);
        callback = null;
        executor.execute(() -> target.onAuthenticationSucceeded(result));
        return true;
    }
}
