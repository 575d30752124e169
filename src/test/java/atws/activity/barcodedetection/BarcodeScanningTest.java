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
import androidx.fragment.app.FragmentActivity;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import atws.StartTour;
import atws.app.R;
import atws.camera.GraphicOverlay;
import backend.StandInServer;
import barcode.BarcodeProcessor;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;

/**
 * QR scanning: after logging in, the scanner the app starts for a result (startScanner) opens with
 * the camera allowed, puts its barcode processor on the camera and, when the detector reports a QR
 * code over the middle of the preview, finishes with RESULT_OK and the code's text for its caller.
 * The camera and ML Kit's native detector are the device's part: the test hands the processor the
 * detector's result, as the detector's success callback does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeScanningTest {

    @Test
    public void scannedQrIsHandedBackToTheCaller() throws Exception {
        // Android starts the manifest's providers (ML Kit's among them), which Robolectric leaves out
        Robolectric.setupContentProvider(MlKitInitProvider.class, "atws.app.mlkitinitprovider");
        StandInServer server = StandInServer.start(0);
        try {
            StartTour.useStandIn(server);
            List<Activity> screens = StartTour.logIn(StartTour.tour(), StandInServer.defaultUser(), StandInServer.defaultPassword());
            FragmentActivity root = (FragmentActivity) screens.get(screens.size() - 1);
            // the user allows the camera
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            BarcodeScanningActivity.startScanner(root.getSupportFragmentManager().getFragments().get(0), 0);
            Intent intent = shadowOf(root).getNextStartedActivityForResult().intent;
            BarcodeScanningActivity scanner = Robolectric.buildActivity(BarcodeScanningActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            StartTour.record(scanner, screens.size() + 1);

            Field source = BarcodeScanningActivity.class.getDeclaredField("cameraSource");
            source.setAccessible(true);
            Object cameraSource = source.get(scanner);
            Field proc = cameraSource.getClass().getDeclaredField("frameProcessor");
            proc.setAccessible(true);
            BarcodeProcessor processor = (BarcodeProcessor) proc.get(cameraSource);
            GraphicOverlay overlay = scanner.findViewById(R.id.camera_preview_graphic_overlay);
            String text = "https://standin/activate?QR_CODE_SID=" + StandInServer.accountOf(StandInServer.defaultUser());
            Rect box = new Rect(0, 0, overlay.getWidth() + 1, overlay.getHeight() + 1);
            BarcodeSource found = (BarcodeSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BarcodeSource.class},
                    (p, m, a) -> {
                        switch (m.getName()) {
                            case "getRawValue": return text;
                            case "getBoundingBox": return box;
                            case "getFormat": return Barcode.FORMAT_QR_CODE;
                            default: return m.getReturnType() == int.class ? (Object) 0 : null;
                        }
                    });
            InputImage image = InputImage.fromBitmap(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888), 0);
            processor.processResults(image, Collections.singletonList(new Barcode(found)), overlay);
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(scanner.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
            assertEquals(text, BarcodeScanningActivity.readBarcodeText(shadowOf(scanner).getResultIntent()));
        } finally {
            server.stop();
        }
    }
}
