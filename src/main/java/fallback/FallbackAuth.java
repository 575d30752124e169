package fallback;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import auth.AuthCallback;

import fingerprint.FingerprintHelper;

import log.ThrottledLogger;

/**
 * Local authentication where the system biometric prompt is not used: the app's own fingerprint
 * dialog when a fingerprint can be read, else its PIN dialog. setup() must run once at start.
 */
public abstract class FallbackAuth {
    private static final String PREFS = "fallbackAuth";
    private static final String FINGERPRINT_NOTE_SHOWN = "fingerprintNoteShown";

    private static ThrottledLogger logger;
    private static Application application;

    private final FragmentManager fragmentManager;
    private final AuthCallback authCallback;

    public FallbackAuth(FragmentManager fragmentManager, AuthCallback authCallback) {
        this.fragmentManager = fragmentManager;
        this.authCallback = authCallback;
    }

    public static void setup(ThrottledLogger log, Application app) {
        logger = log;
        application = app;
    }

    public static boolean hasFingerprintPermission(Context context) {
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasNativeHardware(Context context, FingerprintHelper helper) {
        return helper != null && helper.isHardwareDetected();
    }

    public static boolean hasNativeEnrolledFingerprint(Context context, FingerprintHelper helper) {
        return helper != null && helper.hasEnrolledFingerprints();
    }

    /**
     * A fingerprint can be read: permission, reader and an enrolled finger.
     */
    public static boolean isFingerprintAvailable() {
        if (application == null) {
            return false;
        }
        FingerprintHelper helper = FingerprintHelper.create(application);
        boolean available = hasFingerprintPermission(application) && hasNativeHardware(application, helper) && hasNativeEnrolledFingerprint(application, helper);
        if (logger != null) {
            logger.debug("isFingerprintAvailable=" + available);
        }
        return available;
    }

    /**
     * A strong biometric the system can check.
     */
    public static boolean isBiometricAvailable() {
        return application != null && BiometricManager.from(application).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Some way to authenticate exists: the PIN dialog always does.
     */
    public static boolean isAnyAuthAvailable() {
        return application != null;
    }

    /**
     * The PIN message notes that a fingerprint could be used: the reader exists but no finger is
     * enrolled.
     */
    public static boolean showPinNote() {
        if (application == null) {
            return false;
        }
        FingerprintHelper helper = FingerprintHelper.create(application);
        return hasNativeHardware(application, helper) && !hasNativeEnrolledFingerprint(application, helper);
    }

    /**
     * The fingerprint message carries its note the first time only.
     */
    public static boolean showFingerprintNote() {
        if (application == null) {
            return false;
        }
        SharedPreferences prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean show = !prefs.getBoolean(FINGERPRINT_NOTE_SHOWN, false);
        if (show) {
            prefs.edit().putBoolean(FINGERPRINT_NOTE_SHOWN, true).apply();
        }
        return show;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public AuthCallback getAuthCallback() {
        return authCallback;
    }

    /**
     * Shows the fingerprint dialog when a fingerprint can be read, else the PIN dialog.
     */
    public void start() {
        if (isFingerprintAvailable()) {
            showFingerprintDialog();
        } else {
            showPinDialog();
        }
    }

    public abstract String getTitle();

    public abstract void showPinDialog();

    public abstract void showFingerprintDialog();
}
