/*
 * Hosts the currency converter. A ConverterFragment is built from the launching intent's extras
 * (the FX currency), and this activity routes reset clicks, window-inset changes and dialog
 * requests to it. Dialog callbacks reach the fragment through two runnables, one that resends the
 * order request with the stored order preference and one that transmits the order through the
 * fragment's subscription. Each path casts getMainFragment() to ConverterFragment.
 */
package atws.activity.converter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;

import atws.activity.base.BaseActivity;
import atws.activity.base.FragmentHostActivity;
import atws.app.R;
import atws.shared.activity.alerts.AlertDialogs;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;

public class ConverterActivity extends FragmentHostActivity {
    /**
     * Used by the persistent-agreement dialog (id 94) to resend the order request.
     */
    public Runnable reconnectRunnable = this::refreshFxCurrency;

    /**
     * Used by the transmit-confirmation dialog (id 11).
     */
    public Runnable transmitOrderRunnable = this::transmitOrder;

    public static Intent createIntent(Context ctx, String fxCurrency) {
        Intent intent = new Intent(ctx, ConverterActivity.class);
        intent.putExtra("atws.converter.fx_currency", fxCurrency);
        // CLEAR_TOP with SINGLE_TOP makes an existing converter in the task come to the front and
        // receive this intent, instead of a second instance being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Assumes the main fragment exists; these runnables only run from dialogs shown while it is
     * attached.
     */
    private void refreshFxCurrency() {
        ((ConverterFragment) getMainFragment()).sendOrderRequest(ConfigStorage.instance.getOrderPreference());
    }

    private void transmitOrder() {
        ((ConverterFragment) getMainFragment()).getSubscription().transmitOrder();
    }

    public static void start(BaseActivity parent, String fxCurrency) {
        RoRwSwitchLogic.startActivityForIntent(parent, ConverterActivity.createIntent(parent, fxCurrency), ActivityRequestCodes.CURRENCY_CONVERSION);
    }

    @SuppressWarnings("UnusedDeclaration")
    private void onResetClick(View view) {
        if (getMainFragment() != null) {
            ((ConverterFragment) getMainFragment()).resetConverterState();
        }
    }

    @Override
    public void onCreateContent(Bundle extras) {
        setContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateContent(extras);

        // The reset view is in the header layout, so it can only be found after
        // super.onCreateContent.
        findViewById(R.id.reset).setOnClickListener(this::onResetClick);
    }

    @Override
    public void applyWindowInsets(View view, Insets statusBarInsets, Insets navigationBarInsets, boolean hasNotch) {
        super.applyWindowInsets(view, statusBarInsets, navigationBarInsets, hasNotch);
        ConverterFragment fragment = (ConverterFragment) getMainFragment();
        // The chart series is refreshed only when the navigation bar inset has a bottom of 0.
        if (fragment != null && navigationBarInsets.bottom == 0) {
            fragment.refreshChartSeries();
        }
    }

    @Override
    public ConverterFragment createMainFragment() {
        ConverterFragment fragment = new ConverterFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_converter;
    }

    @Override
    public boolean hasAdjustResizeMode() {
        return true;
    }

    /**
     * Ids 11 and 94 build dialogs around the runnables above, ids 16 and 13 take prebuilt dialogs
     * from the fragment's subscription, and 91 builds a pending-account dialog.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle extras) {
        Dialog dlg = null;
        switch (id) {
            case 11: {
                dlg = BaseUIUtil.createDialogWithStringRes(this, R.string.TRANSMIT_ORDER_CONFIRM, transmitOrderRunnable, null);
                dlg.setCancelable(true);
                break;
            }
            case 16: {
                dlg = ((ConverterFragment) getMainFragment()).getSubscription().getErrorDialog();
                break;
            }
            case 13: {
                dlg = ((ConverterFragment) getMainFragment()).getSubscription().getPriceDialog();
                break;
            }
            case 94: {
                dlg = AlertDialogs.createPersistentAgreementDialog(this, reconnectRunnable, null, true, id);
                break;
            }
            case 91: {
                dlg = AlertDialogs.createPendingAccountDialog(this, id);
                break;
            }
        }
        // Unknown ids, or a subscription that returns a null dialog, fall back to the base class.
        return dlg == null ? super.onCreateDialog(id, extras) : dlg;
    }

    @Override
    public void onNavMenuClick(View view) {
        // The navigation button behaves like the back button.
        super.onBackPressed();
    }

    @Override
    public String getSubscriptionName() {
        return "ConverterActivity";
    }
}
