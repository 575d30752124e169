/*
 * Alert dialog that shows the HTML text passed in the extras under JS_MESSAGE, with a single OK
 * button. Both OK and cancel remove the dialog from the owner activity's managed dialogs. show and
 * dismiss do nothing while AppUtils.isFinishing reports the context as finishing.
 */
package atws.activity.contractdetails;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import atws.app.R;
import atws.shared.app.AppUtils;
import atws.shared.util.BaseUIUtil;

import resources.StringResources;

public final class JsMessageDialog extends AlertDialog {

    public JsMessageDialog(Activity activity, Bundle extras) {
        super(activity);
        setMessage(BaseUIUtil.htmlToSpanned(extras.getString("JS_MESSAGE")));
        setButton(DialogInterface.BUTTON_POSITIVE,
                StringResources.getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        final Activity activity = getOwnerActivity();
                        // OK and cancel remove the same managed dialog id, so the next showDialog
                        // for it builds a new dialog from fresh extras instead of reusing this
                        // one.
                        activity.removeDialog(84);
                    }
                });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                final Activity activity = getOwnerActivity();
                activity.removeDialog(84);
            }
        });
    }

    @Override
    public void dismiss() {
        if (AppUtils.isFinishing(getContext())) return;
        super.dismiss();
    }

    @Override
    public void show() {
        if (AppUtils.isFinishing(getContext())) return;
        super.show();
    }
}
