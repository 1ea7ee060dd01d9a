/*
 * Result of a biometric prompt or fingerprint dialog: register stores the iv, unlock checks the
 * key opens the stored data; both answer the pending request unless the bridge was reset
 * meanwhile.
 */
package unnamed;

import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;

import org.json.JSONObject;

public final class BiometricCryptoCallback extends BiometricPrompt.AuthenticationCallback {
    public final WebNativeBridge bridge;
    /**
     * The bridge generation when the prompt started; current() compares it with bridge.generation,
     * so results that arrive after a reset are dropped.
     */
    public final int generation;
    public final String id;
    public final JsReplyCallback callback;
    /**
     * True to seal the salt and store a new entry under alias; false to check the existing entry
     * held in stored.
     */
    public final boolean registering;
    public final String alias;
    /**
     * The parsed stored entry, whose data field is Base64 ciphertext; it is read only when not
     * registering.
     */
    public final JSONObject stored;

    public BiometricCryptoCallback(WebNativeBridge bridge, int generation, String id, JsReplyCallback callback,
            boolean registering, String alias, JSONObject stored) {
        this.bridge = bridge;
        this.generation = generation;
        this.id = id;
        this.callback = callback;
        this.registering = registering;
        this.alias = alias;
        this.stored = stored;
    }

    /**
     * Claims the pending request. It returns false if the bridge generation changed or a different
     * id is pending. Otherwise it clears all pending state and dismisses the fingerprint dialog. A
     * second call for the same id then finds pendingId null and returns false, so the page gets
     * one reply.
     */
    final boolean current() {
        if (bridge.generation != generation || !id.equals(bridge.pendingId)) return false;
        bridge.pendingId = null;
        bridge.pendingCallback = null;
        bridge.cancelSignal = null;
        bridge.cancelToken = null;
        if (bridge.dialog != null) {
            bridge.dialog.dismiss();
            bridge.dialog = null;
        }
        return true;
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        // The cipher comes from the crypto object carried by the result.
        if (current()) finish(result.getCryptoObject().getCipher());
    }

    /** Seals or checks the data with the cipher the finger unlocked, and replies. */
    final void finish(Cipher cipher) {
        try {
            if (registering) {
                // Encrypts the fixed salt with the biometric-bound key. The iv picked by the
                // cipher is stored with it because decryption needs it.
                byte[] sealed = cipher.doFinal(WebNativeBridge.BIOMETRIC_KEY_SALT);
                // Stored as JSON {iv, data} under the key alias; apply writes the preferences
                // asynchronously.
                bridge.prefs.edit().putString(alias, new JSONObject()
                        .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                        .put("data", Base64.encodeToString(sealed, Base64.NO_WRAP)).toString()).apply();
            } else if (!Arrays.equals(WebNativeBridge.BIOMETRIC_KEY_SALT,
                    cipher.doFinal(Base64.decode(stored.getString("data"), Base64.NO_WRAP)))) {
                // Unlock passes only if decrypting the stored data gives back exactly the salt. A
                // mismatch throws here, so it is reported like any crypto failure.
                throw new IllegalStateException();
            }
            WebNativeBridge.sendReply(callback, id, true, "OK");
        } catch (Exception error) {
            // Every exception lands here: a crypto error, a decrypted value other than the salt,
            // or a missing data field in stored.
            WebNativeBridge.sendReply(callback, id, false, "KEY_INVALIDATED");
        }
    }

    @Override
    public void onAuthenticationError(int code, CharSequence message) {
        // Any prompt error, the user cancelling included, answers CANCELLED, but only while this
        // request is still current.
        if (current()) WebNativeBridge.sendReply(callback, id, false, "CANCELLED");
    }
}
