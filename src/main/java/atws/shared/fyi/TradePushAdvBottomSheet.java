/*
 * Shows a non-cancelable bottom sheet for a trade push show point and records that point as shown
 * once the sheet goes away. showIfNeeded checks that the point was not shown yet, that trade push
 * is enabled and that notifications are permitted, then loads the "TP" configuration. The result
 * is moved to the UI thread, where showSheet adds the sheet only when that configuration is
 * disabled, the current activity is a FragmentActivity and no sheet with the same tag is attached.
 * The show point reaches the fragment as its code name in the arguments Bundle.
 */
package atws.shared.fyi;

import app.fyi.config.FYIConfiguration;
import app.nav.ActivityDialogs;
import app.nav.AppFacade;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import fyi.AFyiCounter;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.shared.app.BaseClient;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PermissionsManager;

import java.util.function.Consumer;

import utils.FeaturesHelper;

/**
 * Bottom sheet advertising trade push notifications at a given show point.
 * */
public class TradePushAdvBottomSheet extends TwsBottomSheetDialogFragment {
    /**
     * Fragment tag; showSheet looks it up so a second sheet is never stacked on one already shown.
     */
    private static final String TAG = "TradePushAdvBottomSheetFragment";
    /**
     * Arguments key holding the show point's code name, read back by getShowPoint.
     */
    private static final String KEY = "show_point_key";

    public static void showSheet(FYIConfiguration tpConfig1, TradePushAdvShowPoint showPoint) {
        Activity currentActivity = ActivityDialogs.getCurrentActivity();
        // An already enabled configuration leaves nothing to advertise, so no sheet is shown.
        if (tpConfig1.isEnabled()) {
            return;
        }
        if (!(currentActivity instanceof FragmentActivity)) {
            return;
        }

        FragmentManager supportFragmentManager = ((FragmentActivity)currentActivity).getSupportFragmentManager();
        if (supportFragmentManager.findFragmentByTag(TAG) == null) {
            TradePushAdvBottomSheet tradePushAdvBottomSheet = new TradePushAdvBottomSheet();
            Bundle arguments = new Bundle();
            arguments.putString(KEY, showPoint.codeName());
            tradePushAdvBottomSheet.setArguments(arguments);
            tradePushAdvBottomSheet.show(supportFragmentManager, TAG);
        }
    }

    public static void showSheetOnUiThread(TradePushAdvShowPoint showPoint, FYIConfiguration tpConfig1) {
        BaseUIUtil.runOnUiThread(()-> showSheet(tpConfig1, showPoint));
    }

    public static void showIfNeeded(TradePushAdvShowPoint showPoint) {
        if (!showPoint.isShown() && FeaturesHelper.instance().isTradePushEnabled() && PermissionsManager.hasNotificationsPermission(AppFacade.getPlatformAccess().appContext())) {
            AFyiCounter counter = BaseClient.getInstance().getFyiCounterInstance();
            if (counter != null) {
                // The callback is routed through showSheetOnUiThread so the fragment transaction
                // runs on the UI thread whatever thread delivers the configuration; with no
                // counter the sheet is simply skipped.
                counter.loadConfig("TP", (Consumer<FYIConfiguration>) (tpConfig1)-> showSheetOnUiThread(showPoint, tpConfig1));
            }
        }
    }

    /**
     * Set by either button before dismiss() so onDismiss does not mark the show point a second
     * time.
     */
    public boolean dismissedByAction = false;

    public final void onAcceptClicked(TradePushAdvShowPoint showPoint, View v) {
        showPoint.markAsShown();
        dismissedByAction = true;
        dismiss();
    }

    public final void onDisclaimerClicked(TradePushAdvShowPoint showPoint, View v) {
        dismissedByAction = true;
        showPoint.markAsShown();
        // The disclaimer is opened from the hosting activity before this sheet dismisses itself.
        FyiDisclaimerFragment.show(requireActivity(), showPoint);
        dismiss();
    }

    @Override public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container,
                                            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.trade_push_adv_bottom_sheet, container, false);
    }

    @Override
    public String getSubscriptionName() {
        return "TradePushAdvBottomSheet";
    }

    public final TradePushAdvShowPoint getShowPoint() {
        Bundle arguments = getArguments();
        // Missing arguments and an unknown code name both end in the exception below.
        String showPointCodeName = arguments != null ? arguments.getString(KEY) : null;
        TradePushAdvShowPoint tradePushShowPoint = TradePushAdvShowPoint.byCodeName(showPointCodeName);
        if (tradePushShowPoint == null) {
            throw new IllegalArgumentException("Bundle doesn't contain key: " + KEY + " or key contains unexpected value");
        }
        return tradePushShowPoint;
    }

    @Override public void onDismiss(@NonNull DialogInterface dialog) {
        // Dismissals not caused by a button also mark the point, so showIfNeeded will not offer
        // the sheet for it again.
        if (!dismissedByAction) {
            getShowPoint().markAsShown();
        }
        super.onDismiss(dialog);
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TradePushAdvShowPoint showPoint = getShowPoint();
        view.requireViewById(ViewIds.trade_push_adv_accept).setOnClickListener((v)->{onAcceptClicked(showPoint, v);});
        view.requireViewById(ViewIds.trade_push_adv_disclaimer).setOnClickListener((v)->{onDisclaimerClicked(showPoint, v);});
        // Back presses and outside taps cannot close the sheet, so it is left through one of the
        // two buttons.
        setCancelable(false);
    }
}
