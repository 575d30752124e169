/*
 * Shows the exit orders for one order. The order id, side and portfolio partition come from intent
 * extras. onCreateContent builds an ExitStrategyPanel over the layout, and the panel follows the
 * activity's lifecycle: it resumes on resume setup, stops on pause and is destroyed before
 * destroy, and its state goes through the save and restore hooks. getSubscriptions finds or
 * creates, once, an ExitStrategyController under the exit strategy subscription key and hands it
 * the panel's model. Record and order callbacks are moved onto the UI thread before they touch the
 * panel. When the exit orders are transmitted, the controller's result intent is set and the
 * activity finishes.
 */
package atws.activity.orders;

import app.attrs.SubscriptionMgr;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.activity.base.ExitStrategyController;
import app.activity.base.ExitStrategyInfoDialog;
import app.activity.base.ExitStrategyPanel;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.chart.ChartTraderListener;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ThemeChoice;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeType;

import control.AllowedFeatures;
import control.Record;
import control.TradeAction;

import android.content.pm.PackageManager;

import control.RecordListener;

import utils.CommonUtils2;
import utils.PrivacyModeSnackbar;

public class ExitStrategyActivity extends BaseActivity implements ChartSubscription.ChartActivityHost, RecordListener, ConfigMenuSupport {

    public long orderId;
    public char orderSide;
    public String portfolioPartitionId;

    /**
     * Cached by getSubscriptions and null until then. onOrderTransmitted, resetStrategy and the
     * restore and revision dialogs use it directly.
     */
    public ExitStrategyController strategyState;
    public ExitStrategyPanel strategyController;

    /**
     * createPackageContext throws the checked NameNotFoundException; it goes on to the caller.
     */
    public static Intent createIntent(Context context, char orderSide) throws PackageManager.NameNotFoundException {
        // The intent targets this activity through the package context named by
        // BaseUIUtil.PACKAGE_NAME. Only the side is added, so the order id reads as 0 unless the
        // caller puts it in.
        final Context pc = context.createPackageContext(BaseUIUtil.PACKAGE_NAME, 0);
        Intent i = new Intent(pc, ExitStrategyActivity.class);
        i.putExtra("atws.act.contractdetails.orderSide", orderSide);
        return i;
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    @Override
    public void onChartDetached() {}

    @Override
    public boolean shouldShowJaltaVio() {
        return true;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        setContainerType(ContainerType.COORDINATOR_LAYOUT);

        Intent intent = getIntent();
        // Without the extra, the order id defaults to 0 and the side defaults to '?'.
        orderId = intent.getLongExtra("atws.act.order.orderId", 0L);
        orderSide = intent.getCharExtra("atws.act.contractdetails.orderSide", '?');
        // A missing or unknown side is only logged, and the screen is still built with it.
        if (orderSide == '?') {
            CommonUtils2.logError("ExitStrategyActivity error: no SIDE passed");
        } else if ((orderSide != TradeAction.BUY.getCode()) && (orderSide != TradeAction.SELL.getCode())) {
            CommonUtils2.logError("invalid ORDER_SIDE=" + orderSide);
        }
        portfolioPartitionId = intent.getStringExtra("atws.pportfolio.partition.id");

        setContentView(R.layout.exit_strategy);
        TwsToolbar toolbar = getToolbar();
        toolbar.getNavigationView().setOnClickListener(view -> {
            onNavigationClick(view);
        });
        toolbar.setNavigationVisible(true);

        strategyController = new ExitStrategyPanel();
        // The panel must be initialized here, before getSubscriptions runs, because the controller
        // is built from the panel's model.
        strategyController.init(this, getRootView2(), orderId, portfolioPartitionId);
        new PrivacyModeSnackbar().showInActivity(this, findViewById(R.id.full_screen_chart_container));
    }

    @Override
    public void onBeforeDestroy() {
        // The panel is destroyed before the base class tears down the activity.
        strategyController.destroy();
        super.onBeforeDestroy();
    }

    @Override
    public void onResumeSetup() {
        super.onResumeSetup();
        resumeStrategy();
    }

    @Override
    public void onPause() {
        // The panel is stopped before the base pause runs, and resumeStrategy restarts it in
        // onResumeSetup.
        stopStrategy();
        super.onPause();
    }

    public void resumeStrategy() {
        strategyController.resume();
    }

    @Override
    public void onRecordUpdate(Record record) {
        // Record updates are posted to the UI thread, and updateRecord skips them once the
        // activity is destroyed.
        runOnUiThread(() -> {
            updateRecord(record);
        });
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean shouldShowMenu() {
        // The config menu shows only for CES-eligible users.
        return AllowedFeatures.isCesEligible();
    }

    @Override
    public void onRestoreStateHook(Bundle bundle) {
        super.onRestoreStateHook(bundle);
        strategyController.restoreState(bundle);
    }

    @Override
    public void onSaveStateHook(Bundle bundle) {
        super.onSaveStateHook(bundle);
        strategyController.saveState(bundle);
    }

    @Override
    public ChartTraderListener getChartDelegate() {
        return strategyController.getChartDelegate();
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_default_back;
    }

    @Override
    public ExitStrategyController getSubscriptions() {
        // Reuses a controller already registered under this activity's subscription key, or
        // creates one for this order. Later calls return the same instance.
        if (strategyState == null) {
            ExitStrategyController strategyController = (ExitStrategyController) findSubscription(getSubscriptionCallbacks());
            if (strategyController == null) {
                // This local shadows the panel field, so the panel is reached explicitly through
                // this.strategyController.
                strategyController = new ExitStrategyController(orderId, orderSide, this.strategyController.getModel(), portfolioPartitionId);
            }
            strategyState = strategyController;
        }
        return strategyState;
    }

    public final void refreshStrategyView() {
        strategyController.refresh();
    }

    public final void updateRecord(Record record) {
        // Posted updates can run after the activity is destroyed, and then the panel is not
        // touched.
        if (!isDestroyed()) {
            strategyController.updateRecord(record);
        }
    }

    public void closeActivity() {
        finish();
    }

    /** The chart draws the record, its order and the exit price lines again. */
    public void refreshChart() {
        strategyController.refresh();
    }

    public void refreshViews() {
        refreshStrategyView();
    }

    /** The order the exit orders are for arrived or changed (from any thread). */
    public void onOrderLoaded() {
        refreshStrategyAsync();
    }

    /** The exit orders were sent: the screen closes with their prices as its result. */
    public void onOrderTransmitted() {
        // The controller's exit strategy intent becomes the activity result before the screen
        // closes.
        setResult(RESULT_OK, strategyState.exitStrategyActivityIntent());
        closeActivity();
    }

    public void startStrategy() {
        strategyController.start();
    }

    public void refreshStrategyAsync() {
        runOnUiThread(() -> {
            refreshStrategyView();
        });
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionCallbacks() {
        return SubscriptionMgr.exitStrategySubscription;
    }

    public void stopStrategy() {
        strategyController.stop();
    }

    /**
     * Submits the exit strategy through the controller.
     */
    public void resetStrategy() {
        strategyState.submit();
    }

    @Override
    public Dialog onCreateDialog(int dialogId, Bundle arguments) {
        // Dialogs 13 and 16 are built by the controller and 175 is the info dialog. Any other id
        // goes to the base class, and a null result there is logged.
        if (dialogId == 175) {
            return new ExitStrategyInfoDialog(this);
        } else if (dialogId == 13) {
            return strategyState.createRestoreSettingsDialog();
        } else if (dialogId == 16) {
            return strategyState.createRevisionExpiredDialog();
        } else {
            Dialog dialog = super.onCreateDialog(dialogId, arguments);
            if (dialog == null) {
                CommonUtils2.logError("unsupported id=" + dialogId + " in ExitStrategyActivity.onCreateDialog");
            }
            return dialog;
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle savedState) {
        // The info dialog is prepared again with the saved state each time it is shown.
        if (id == 175) {
            ((ExitStrategyInfoDialog) dialog).prepare(this, savedState);
        }
        super.onPrepareDialog(id, dialog, savedState);
    }

    @Override
    public int getThemeResId() {
        // Picks between the light and dark colored-title themes for the current theme choice.
        return ThemeChoice.pickTheme(this, new ThemeChoice(R.style.TwsLightTheme_ColoredWindowTitle, ThemeType.LIGHT, false),
                new ThemeChoice(R.style.TwsDarkTheme_ColoredWindowTitle, ThemeType.DARK, false));
    }

    @Override
    public String getSubscriptionName() {
        return "ExitStrategyActivity";
    }
}
