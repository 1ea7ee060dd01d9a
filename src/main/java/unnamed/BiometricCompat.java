/*
 * BiometricManager and key settings from Android R on: strong biometrics only.
 */
package unnamed;

import android.hardware.biometrics.BiometricManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

public final class BiometricCompat {
    /**
     * Asks only about strong biometrics, so a device whose only biometric is a weak one reports
     * that it cannot authenticate; the int returned is one of BiometricManager's BIOMETRIC_*
     * status codes.
     */
    public static int canAuthenticate(BiometricManager manager) {
        return manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    public static void configureAuthenticators(KeyGenParameterSpec.Builder builder) {
        // A timeout of 0 ties the key to each single use: every cipher operation must be unlocked
        // by its own strong-biometric authentication.
        builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    }
}
