/*
 * Takes a QR-code value as text and opens it in a viewer: the value is appended after "?" to a
 * fixed URL and launched as an ACTION_VIEW intent from the given activity.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class QrCodeDialog extends DebugMenuActions.InputDialog {
    public final DebugMenuActions debugMenuActions;
    public final Activity activity;

    public QrCodeDialog(DebugMenuActions debugMenuActions, Context context, String title, String message, Activity activity) {
        super(context, title, message);
        this.debugMenuActions = debugMenuActions;
        this.activity = activity;
    }

    @Override
    public void onInputConfirmed(String qrCodeValue) {
        String url = "https://www.company.example/sso/qr-codes?" + qrCodeValue;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the viewer open in a task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
