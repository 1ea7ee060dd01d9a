/*
 * Fingerprint authentication callback of releases before Android P: the result is handled as a
 * biometric prompt's.
 */
package unnamed;

import android.hardware.fingerprint.FingerprintManager;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
    /**
     * Shares the claim-and-reply logic of the biometric prompt path, so both paths store and check
     * entries the same way and send the same codes.
     */
    public final BiometricCryptoCallback prompt;

    public FingerprintAuthCallback(WebNativeBridge bridge, int generation, String id, JsReplyCallback callback,
            boolean registering, String alias, JSONObject stored) {
        prompt = new BiometricCryptoCallback(bridge, generation, id, callback, registering, alias, stored);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // current() claims the request first, so a success that arrives after a reset or for a
        // replaced request is ignored.
        if (prompt.current()) prompt.finish(result.getCryptoObject().getCipher());
    }

    @Override
    public void onAuthenticationError(int code, CharSequence message) {
        // Forwarded unchanged, so fingerprint errors also answer CANCELLED when the request is
        // still current.
        prompt.onAuthenticationError(code, message);
    }
}
