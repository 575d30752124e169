package atws.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowFingerprintManager;

import atws.StartTour;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.app.BaseClient;
import backend.StandInServer;
import com.connection.auth2.AuthenticationHandler;
import device.AndroidKeyStore;

/**
 * Re-login with the kept token: after a password login the app keeps a trusted-device token (TST)
 * derived from the session's token. On the next start the login screen logs in with it: the stand-in
 * asks for it, the app has it opened by the device PIN (the system's credential screen, played here
 * with the device's PIN) and the stand-in checks the token. A wrong PIN is refused and the login
 * screen stays; the right one, or the fingerprint, opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TokenReloginTest {

    static final String DEVICE_PIN = "2580";

    @Test
    public void pinOrFingerprintLogsInWithTheKeptToken() throws Exception {
        AndroidKeyStore.install();
        System.setProperty("standin.features", "1"); // stored-token access (READ_ONLY_ACCESS) for the user
        StandInServer server = StandInServer.start(0);
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
            shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
            shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
            // the system's screen that confirms the device credential (the PIN typed there)
            android.content.ComponentName confirm = new android.content.ComponentName("com.android.settings", "com.android.settings.ConfirmDeviceCredentialActivity");
            android.content.IntentFilter filter = new android.content.IntentFilter("android.app.action.CONFIRM_DEVICE_CREDENTIAL");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(confirm);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(confirm, filter);
            StartTour.useStandIn(server);
            String user = StandInServer.defaultUser();
            List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword(), StartTour.OPEN_MS);
            StartTour.waitFor(() -> BaseClient.getInstance().getTstAccessController().canLoginWithTst());

            Activity login = restart(screens);
            assertEquals("0000 refused", 0, typePin(login, "0000", screens).size());
            assertFalse(server.logins.loggedIn().contains(user));

            login = restart(screens);
            List<Activity> after = typePin(login, DEVICE_PIN, screens);
            assertTrue("the main screen: " + after, after.stream().anyMatch(a -> a instanceof RootContainerActivity));
            StartTour.record(after.get(after.size() - 1), "PinMain", 20);
            assertTrue(server.logins.loggedIn().contains(user));

            // the fingerprint
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
            shadowOf(app).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
            ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
            ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setDefaultFingerprints(1);
            login = restart(screens);
            idle(1500);
            StartTour.record(((androidx.fragment.app.DialogFragment) ((androidx.fragment.app.FragmentActivity) login).getSupportFragmentManager()
                    .findFragmentByTag("fingerprint_auth_fragment")).getDialog(), "Fingerprint", 21);
            ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).authenticationSucceeds();
            int before = screens.size();
            StartTour.follow(nextStart(login, 10_000), screens, StartTour.OPEN_MS);
            assertTrue("the main screen by fingerprint", screens.subList(before, screens.size()).stream().anyMatch(a -> a instanceof RootContainerActivity));
        } finally {
            server.stop();
            AndroidKeyStore.uninstall();
            System.clearProperty("standin.features");
        }
    }

    /**
     * The next start: the session ends and the app starts again without what its memory held (the
     * session's keys); its login screen logs in with the kept token.
     */
    static Activity restart(List<Activity> screens) throws Exception {
        BaseClient.getInstance().logoutAndDisconnect(new control.DisconnectParams().setSendLogoutMsg(true));
        AuthenticationHandler.resetAuthentication();
        idle(1000);
        screens.clear(); // the screens of this start
        StartTour.follow(new android.content.Intent(RuntimeEnvironment.getApplication(), app.attrs.LoginSubscription.getLoginActivityClass()), screens);
        Activity last = screens.get(screens.size() - 1);
        assertNotNull("the login screen", last.findViewById(R.id.loginButton));
        return last;
    }

    /**
     * The device's credential screen that the app's PIN prompt starts: the PIN typed there confirms
     * the credential when it is the device's. Returns the screens that the login opens then.
     */
    static List<Activity> typePin(Activity login, String pin, List<Activity> screens) throws Exception {
        ShadowActivity.IntentForResult confirm = null;
        for (int i = 0; i < 300 && confirm == null; i++) {
            idle(100);
            confirm = shadowOf(login).getNextStartedActivityForResult();
        }
        assertNotNull("the device's credential screen", confirm);
        assertTrue(String.valueOf(confirm.intent), String.valueOf(confirm.intent.getAction()).endsWith("CONFIRM_DEVICE_CREDENTIAL"));
        StartTour.record(login, "PinPrompt" + pin, 18);
        shadowOf(login).callOnActivityResult(confirm.requestCode, DEVICE_PIN.equals(pin) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        int before = screens.size();
        StartTour.follow(nextStart(login, 10_000), screens, StartTour.OPEN_MS);
        if (screens.size() == before) {
            StartTour.record(login, "PinRefused", 19);
        }
        return screens.subList(before, screens.size());
    }

    static android.content.Intent nextStart(Activity activity, long ms) throws InterruptedException {
        android.content.Intent next = null;
        for (long t = 0; t < ms && next == null; t += 100) {
            idle(100);
            next = shadowOf(activity).getNextStartedActivity();
            next = next != null && next.getComponent() == null ? null : next; // not a screen of the app
        }
        return next;
    }

    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
