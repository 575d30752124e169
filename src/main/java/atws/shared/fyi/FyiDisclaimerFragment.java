/*
 * Shows a full-screen dialog that cannot be cancelled, holding an HTML disclaimer that lets the
 * user turn on the TP notification type or decline it. showWithListener packs the show point code,
 * the FYI code and string resource ids into the arguments, and onCreateViewGuarded2 reads them
 * back to build the view. Enable asks the FYI counter to update the setting. In that callback,
 * applyChoice marks the show point, submits the disclaimer text and tells the listener. Not now
 * marks the show point and calls onDeclined. Both buttons dismiss the dialog right after their own
 * work, without waiting for the setting callback.
 */
package atws.shared.fyi;

import app.logging.Logger;

import app.nav.ActivityDialogs;

import resources.StringResources;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.fyi.config.FYIConfiguration;

import fyi.TradePageCounterAdapter;

import control.Control;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.app.BaseClient;
import atws.shared.util.BaseUIUtil;

import utils.PrefixedLogger2;

/**
 * Dialog asking the user to enable an FYI notification type.
 */
public class FyiDisclaimerFragment extends BaseDialogFragment {

    public final Logger log = new PrefixedLogger2("FyiDisclaimerFragment");
    /**
     * Not kept in the arguments, so it is lost when the fragment is recreated; setListener
     * attaches one again to a fragment restored under TAG.
     */
    public DisclaimerListener listener;
    private static final String SHOW_POINT_KEY = "show_point_key";
    private static final String EXTRA_FYI_CODE = "FyiDisclaimerFragment.fyi_code";
    private static final String EXTRA_DISCLAIMER_VALUE = "FyiDisclaimerFragment.disclaimer";
    private static final String EXTRA_DISCLAIMER_TITLE = "FyiDisclaimerFragment.disclaimer.title";
    private static final String EXTRA_DISCLAIMER_CANCEL_TITLE = "FyiDisclaimerFragment.disclaimer.cancelButtonTitle";
    public static final String TAG = "FyiDisclaimerFragment";

    /**
     * Does nothing when no fragment with TAG is present or when that fragment is of another type.
     */
    public static void setListener(FragmentActivity activity, DisclaimerListener listener) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(TAG);
        if (f instanceof FyiDisclaimerFragment) {
            ((FyiDisclaimerFragment) f).listener = listener;
        }
    }

    public static void show(FragmentActivity activity, TradePushAdvShowPoint showPoint) {
        showWithListener(activity, showPoint, null);
    }

    public static void showWithListener(FragmentActivity activity, TradePushAdvShowPoint showPoint,
                                         DisclaimerListener listener) {
        FyiDisclaimerFragment disclaimerFragment = new FyiDisclaimerFragment();
        FragmentManager fm = activity.getSupportFragmentManager();
        Bundle args = new Bundle();
        // A null show point leaves the key absent, so byCodeName later receives null.
        if (showPoint != null) {
            args.putString(SHOW_POINT_KEY, showPoint.codeName());
        }
        args.putString(EXTRA_FYI_CODE, "TP");
        args.putInt(EXTRA_DISCLAIMER_TITLE, StringIds.fyiDisclaimerTitle);
        args.putInt(EXTRA_DISCLAIMER_VALUE, StringIds.fyiDisclaimerText);
        args.putInt(EXTRA_DISCLAIMER_CANCEL_TITLE, StringIds.fyiDisclaimerNotNow);
        disclaimerFragment.setArguments(args);
        disclaimerFragment.listener = listener;
        disclaimerFragment.show(fm, TAG);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The user must press a button; back presses and outside taps do not close the dialog.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        BaseUIUtil.setupFullscreenDialog(dialog, requireActivity());
        return dialog;
    }

    @Override
    public View onCreateViewGuarded2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        String showPointCode = args != null ? args.getString(SHOW_POINT_KEY) : null;
        String fyiCode = args != null ? args.getString(EXTRA_FYI_CODE) : null;
        // getInt returns 0 for a missing key, so 0 means absent for each resource id. A missing
        // disclaimer text or FYI code throws, while the title and cancel labels keep their layout
        // defaults.
        int disclaimerResource = args != null ? args.getInt(EXTRA_DISCLAIMER_VALUE) : 0;
        int disclaimerTitleResource = args != null ? args.getInt(EXTRA_DISCLAIMER_TITLE) : 0;
        int disclaimerCancelResource = args != null ? args.getInt(EXTRA_DISCLAIMER_CANCEL_TITLE) : 0;
        if (fyiCode == null) {
            throw new IllegalArgumentException(".onCreateViewGuarded() FYI code extra is missing!");
        }
        if (disclaimerResource == 0) {
            throw new IllegalArgumentException(".onCreateViewGuarded() disclaimer resource extra is missing!");
        }
        TradePushAdvShowPoint showPoint = TradePushAdvShowPoint.byCodeName(showPointCode);
        View fyiDisclaimerView = inflater.inflate(LayoutIds.fyiDisclaimer, null);
        // Parsed once and used twice: shown in the view and, as plain text, submitted when the
        // user accepts.
        final Spanned disclaimerText = Html.fromHtml(StringResources.getString(disclaimerResource), 0);
        TextView disclaimerTextView = fyiDisclaimerView.requireViewById(ViewIds.disclaimerText);
        disclaimerTextView.setText(disclaimerText);
        if (disclaimerTitleResource != 0) {
            ((TextView) fyiDisclaimerView.requireViewById(ViewIds.disclaimerTitle)).setText(StringResources.getString(disclaimerTitleResource));
        }
        // dismiss runs even when the counter is absent, so the dialog closes without saving the
        // setting or calling the listener.
        fyiDisclaimerView.requireViewById(ViewIds.enableButton).setOnClickListener((v) -> {
            TradePageCounterAdapter tradePushTpc = BaseClient.getInstance().getFyiCounterInstance();
            if (tradePushTpc != null) {
                tradePushTpc.updateSetting(fyiCode, true, (fyiCfg) -> {
                    applyChoice(showPoint, disclaimerText, fyiCode, fyiCfg);
                });
            } else {
                log.error(".onCreateViewGuarded can't save settings. FYI manager is absent");
            }
            dismiss();
        });
        Button notNowBtn = fyiDisclaimerView.requireViewById(ViewIds.notNowButton);
        // Declining also marks the show point as shown, so both choices record it.
        notNowBtn.setOnClickListener((view) -> {
            if (showPoint != null) {
                showPoint.markAsShown();
                showPoint.processNotNowChoice(this);
            }
            if (listener != null) {
                listener.onDeclined(fyiCode);
            }
            dismiss();
        });
        if (disclaimerCancelResource != 0) {
            notNowBtn.setText(StringResources.getString(disclaimerCancelResource));
        }
        return fyiDisclaimerView;
    }

    /**
     * Show point handling needs the current activity and is skipped with an error log when there
     * is none, but the disclaimer text is still submitted and the listener still told.
     */
    public final void applyChoice(TradePushAdvShowPoint showPoint, Spanned disclaimerText,
                                  String fyiCode, FYIConfiguration fyiCfg) {
        Activity activity = ActivityDialogs.getCurrentActivity();
        if (activity != null) {
            if (showPoint != null) {
                showPoint.markAsShown();
                showPoint.processEnabledChoice(fyiCfg, activity);
            }
        } else {
            log.error(".onCreateViewGuarded FYIManager.updateSetting. Can't show the message activity is absent");
        }
        Control.getInstance().getParametersSink().submitDisclaimer(disclaimerText.toString());
        if (listener != null) {
            listener.onAccepted(fyiCode);
        }
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    /**
     * Callbacks that report which FYI code was accepted or declined.
     */
    public interface DisclaimerListener {
        void onAccepted(String fyiCode);

        void onDeclined(String fyiCode);
    }
}
