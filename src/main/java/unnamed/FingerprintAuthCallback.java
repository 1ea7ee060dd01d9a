/*
 * Fingerprint authentication callback of releases before Android P.
 */
package unnamed;

import android.hardware.fingerprint.FingerprintManager;

@SuppressWarnings("deprecation")
public final class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {}
