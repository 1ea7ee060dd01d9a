/*
 * Holds the cipher a fingerprint authentication unlocks.
 */
package unnamed;

import javax.crypto.Cipher;

public final class CryptoWrapper {
    public final Cipher cipher;

    public CryptoWrapper(Cipher cipher) {
        this.cipher = cipher;
    }
}
