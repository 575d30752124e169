package atws.activity.barcodedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import AlvoVik.LorvaViaClient;
import app.action.BaseModel;
import atws.StartTour;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;
import atws.activity.lorvavia.enableuser.sessionid.LorvaViaSIdEnableUserActivity;
import atws.app.R;
import atws.camera.GraphicOverlay;
import atws.lorvavia.LorvaViaAllowedFeatureUpdater;
import control.AllowedFeatures;
import backend.StandInServer;
import barcode.BarcodeProcessor;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;

/**
 * Enabling the authenticator from a session by QR: with a session the key service issued for the
 * user (shown as a QR by the web portal), the service's device features allow session enabling,
 * so the enable-user screen offers the session page; its
 * reader link opens the scanner, the scanned QR's session id fills the activation-code field, and
 * activating under a new PIN makes the key service activate this device for the session's user.
 * The camera and ML Kit's native detector are the device's part: the test hands the processor the
 * detector's result, as the detector's success callback does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeScanningTest {

    @Test
    public void scannedSessionQrActivatesTheUser() throws Exception {
        // Android starts the manifest's providers (ML Kit's among them), which Robolectric leaves out
        Robolectric.setupContentProvider(MlKitInitProvider.class, "atws.app.mlkitinitprovider");
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            StartTour.useKeyService(server);
            String user = StandInServer.defaultUser();
            String qr = server.issueSession(user);
            java.util.List<Activity> screens = StartTour.logIn(StartTour.tour(), user, StandInServer.defaultPassword());
            Activity main = screens.get(screens.size() - 1);
            // the app's feature fetch: its post-init action, which runs before login and so before the
            // login's features (ALWAYS_ALLOWED) that it waits for; the test starts it after login
            LorvaViaAllowedFeatureUpdater.launchUpdater();
            assertTrue(idleUntil(() -> AllowedFeatures.isLorvaViaSessionEnabled(BaseModel.getContext().getAccessor())));
            LorvaViaEnableUserActivity.launch(main, false);
            Activity info = Robolectric.buildActivity(LorvaViaEnableUserActivity.class, StartTour.waitForNextStart(main)).setup().get();
            assertTrue(idleUntil(() -> info.findViewById(R.id.secondaryButton) != null && info.findViewById(R.id.secondaryButton).isShown()));
            info.findViewById(R.id.secondaryButton).performClick();
            Activity page = Robolectric.buildActivity(LorvaViaSIdEnableUserActivity.class, StartTour.waitForNextStart(info)).setup().get();
            assertTrue(idleUntil(() -> page.findViewById(R.id.activation_code_reader) != null));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA); // the user allows the camera
            page.findViewById(R.id.activation_code_reader).performClick();
            Intent scan = StartTour.waitForNextStart(page);
            BarcodeScanningActivity scanner = Robolectric.buildActivity(BarcodeScanningActivity.class, scan).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Object cameraSource = field(scanner, "cameraSource");
            GraphicOverlay overlay = scanner.findViewById(R.id.camera_preview_graphic_overlay);
            Rect box = new Rect(0, 0, overlay.getWidth() + 1, overlay.getHeight() + 1);
            BarcodeSource found = (BarcodeSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BarcodeSource.class},
                    (p, m, a) -> m.getName().equals("getRawValue") ? qr : m.getName().equals("getBoundingBox") ? box
                            : m.getName().equals("getFormat") ? Barcode.FORMAT_QR_CODE : m.getReturnType() == int.class ? (Object) 0 : null);
            InputImage image = InputImage.fromBitmap(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888), 0);
            ((BarcodeProcessor) field(cameraSource, "frameProcessor")).processResults(image, Collections.singletonList(new Barcode(found)), overlay);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(scanner.isFinishing());
            shadowOf(page).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            String code = ((TextInputLayout) page.findViewById(R.id.activation_code_holder)).getEditText().getText().toString();
            assertTrue(code, !code.isEmpty() && qr.endsWith("=" + code));
            ((TextInputLayout) page.findViewById(R.id.pin_holder)).getEditText().setText("2468");
            ((TextInputLayout) page.findViewById(R.id.repeat_pin_holder)).getEditText().setText("2468");
            page.findViewById(R.id.actionButton).performClick();
            assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            assertEquals(1, server.keyDevicesOf(user).size());
            assertTrue(new LorvaViaClient(BaseModel.resolveEnvironment(), BaseModel.getContext().getAccessor()).hasUser(user));
        } finally {
            server.stop();
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs the main looper until done holds (at most 20 s); whether it holds. */
    private static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return done.getAsBoolean();
    }
}
