/*
 * Wraps androidx FingerprintManagerCompat behind the app's own CryptoObject, AuthResult and
 * Callback types, so callers do not handle the compat classes. create builds a helper for a
 * context, and the two presence checks forward straight to the manager. authenticate converts the
 * caller's cipher on the way in, relays each reader event to the caller's Callback, and on success
 * wraps the unlocked cipher back into the app's types.
 */
package fingerprint;

import android.content.Context;
import android.os.Handler;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import javax.crypto.Cipher;

/**
 * The fingerprint reader, through androidx's FingerprintManagerCompat.
 */
public class FingerprintHelper {
    private final FingerprintManagerCompat manager;

    private FingerprintHelper(FingerprintManagerCompat manager) {
        this.manager = manager;
    }

    /**
     * Makes a new helper on each call, and FallbackAuth makes one for every availability check.
     */
    public static FingerprintHelper create(Context context) {
        return new FingerprintHelper(FingerprintManagerCompat.from(context));
    }

    public boolean isHardwareDetected() {
        return manager.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        return manager.hasEnrolledFingerprints();
    }

    public void authenticate(CryptoObject crypto, int flags, CancellationSignal cancel, final Callback callback, Handler handler) {
        // A null CryptoObject and one holding no cipher both become null, so the read then runs
        // without a cipher.
        FingerprintManagerCompat.CryptoObject compatCrypto = crypto == null || crypto.cipher == null ? null : new FingerprintManagerCompat.CryptoObject(crypto.cipher);
        // The anonymous callback only translates types. Events are delivered through the given
        // handler, and cancelling the signal stops the read.
        manager.authenticate(compatCrypto, flags, cancel, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                callback.onAuthenticationError(errMsgId, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                callback.onAuthenticationHelp(helpMsgId, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                // If the read carried no crypto object, the result's cryptoObject is null.
                CryptoObject resultCrypto = result.getCryptoObject() == null ? null : new CryptoObject(result.getCryptoObject().getCipher());
                callback.onAuthenticationSucceeded(new AuthResult(resultCrypto));
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthenticationFailed();
            }
        }, handler);
    }

    /**
     * The cipher a successful read unlocks; null for a plain read.
     */
    public static class CryptoObject {
        public final Cipher cipher;

        public CryptoObject(Cipher cipher) {
            this.cipher = cipher;
        }
    }

    /**
     * This is what a successful read hands to the callback; its cryptoObject is null after a plain
     * read.
     */
    public static class AuthResult {
        public final CryptoObject cryptoObject;

        public AuthResult(CryptoObject cryptoObject) {
            this.cryptoObject = cryptoObject;
        }
    }

    /**
     * The reader's answers: an error ends the read, a failure is a finger not recognised, help is
     * a hint to show.
     */
    public abstract static class Callback {
        public abstract void onAuthenticationError(int errMsgId, CharSequence errString);

        public abstract void onAuthenticationHelp(int helpMsgId, CharSequence helpString);

        public abstract void onAuthenticationSucceeded(AuthResult result);

        public abstract void onAuthenticationFailed();
    }
}
