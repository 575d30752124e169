/*
 * Offers a user who gets codes by SMS the enabling of the authenticator on this device, as a
 * bottom sheet. The shared Factory makes the sheet and stores the caller's onClose in it before
 * showing it. tryShow also keeps a flag in shared preferences, so the offer comes up once per
 * device. Closing the sheet, by the button or otherwise, runs onClose once through onDismiss.
 */
package atws.activity.lorvavia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.action.BaseModel;

import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;
import atws.app.R;

/**
 * Offers a user who gets login codes by SMS to enable the authenticator on this device instead.
 * The callback runs when the sheet closes.
 */
public class SMSToLorvaViaBottomSheet extends BottomSheetDialogFragment {
    /**
     * The fragment tag the sheet is shown under. Factory.show also uses it to find a sheet that is
     * already showing.
     */
    private static final String TAG = "SMSToLorvaViaBottomSheet";
    /**
     * The preferences file and key that record that the offer was made.
     */
    private static final String PREFS = "lorvavia";
    private static final String SHOWN = "smsToLorvaViaShown";

    public static final Factory factory = new Factory();

    /**
     * Set by the Factory before the sheet is shown, and cleared once it has run.
     */
    private Runnable onClose;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 the padding is 32 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(context);
        title.setText(R.string.LORVAVIA_ENABLE_USER);
        layout.addView(title);
        Button enable = new Button(context);
        enable.setText(R.string.LORVAVIA_ENABLE_USER);
        // Starts the enabling flow and then dismisses the sheet, which runs onClose through
        // onDismiss.
        enable.setOnClickListener(v -> {
            LorvaViaEnableUserActivity.launch(requireContext(), false);
            dismiss();
        });
        layout.addView(enable);
        return layout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The field is cleared before the callback runs, so a second dismiss runs nothing.
        Runnable callback = onClose;
        onClose = null;
        if (callback != null) {
            callback.run();
        }
    }

    public static final class Factory {
        private Factory() {
        }

        public void show(FragmentManager fragmentManager, Runnable onClose) {
            // Showing after the state is saved would make the fragment transaction throw. If a
            // sheet is already under TAG, nothing is shown and this onClose is not kept.
            if (fragmentManager.isStateSaved() || fragmentManager.findFragmentByTag(TAG) != null) {
                return;
            }
            SMSToLorvaViaBottomSheet sheet = new SMSToLorvaViaBottomSheet();
            sheet.onClose = onClose;
            sheet.show(fragmentManager, TAG);
        }

        /**
         * Shows the sheet once per device, and only while no user is activated here.
         *
         * @return whether it was shown
         */
        public boolean tryShow(FragmentManager fragmentManager, Runnable onClose) {
            SharedPreferences prefs = BaseModel.getContext().getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The sheet is not offered when BaseModel.isSupported() is true, after it was offered
            // once, or when the manager has saved its state.
            if (BaseModel.isSupported() || prefs.getBoolean(SHOWN, false) || fragmentManager.isStateSaved()) {
                return false;
            }
            // The flag is written before the sheet is shown, so a later call returns false even if
            // this sheet never closes normally.
            prefs.edit().putBoolean(SHOWN, true).apply();
            show(fragmentManager, onClose);
            return true;
        }
    }
}
