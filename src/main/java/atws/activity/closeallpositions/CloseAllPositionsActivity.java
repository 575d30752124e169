/*
 * Drives a screen that turns the account's open positions into one order request and sends it for
 * preview. onCreateContent wires the buttons and builds AccountController, which creates the
 * CloseAllPositionsParams. Every request goes through the subscription from getSubscription4,
 * which is cached in presenter. Confirm sends a plain preview, either at once or after the
 * read-only to read-write switch. The cost-impact entry sends a preview with cost once storage
 * permission is settled, and onPermissionsResult resumes a request that waited for it. Lifecycle
 * calls are forwarded to AccountController, and its order and cancel times survive recreation
 * through the saved-state bundle.
 */
package atws.activity.closeallpositions;

import app.attrs.SubscriptionMgr;

import dialogs.TradeResult;

import account.Account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PermissionsManager;

import bramevik.AccountRelatedDataSubscription;
import bramevik.OrderPanelListener;
import bramevik.AccountController;

import orders.AccountRelatedData;
import closeparams.CloseAllPositionsParams;
import orders.AlertEvent;

import control.Control;

import utils.CommonUtils2;
import utils.PrivacyModeSnackbar;

import resources.StringResources;

/**
 * Close-all-positions screen: builds the order in AccountController, previews it through
 * AccountRelatedDataSubscription and hides the cost-impact entry unless the account data reports
 * one.
 */
public class CloseAllPositionsActivity extends BaseActivity implements OrderPanelListener, ConfigMenuSupport {
    /**
     * Built in onCreateContent; it produces the params for both preview kinds and keeps the order
     * and cancel times that onSaveStateHook stores.
     */
    public AccountController orderPanel;
    /**
     * Filled lazily by getSubscription4, so read it through that method, since the field may still
     * be null.
     */
    public AccountRelatedDataSubscription presenter;
    /**
     * Entry that sends the preview with cost; it is made visible only when the account data
     * reports a cost impact.
     */
    public View costImpactView;

    private void onCancelClicked(View view) {
        onBackPressed();
    }

    private void onConfirmClicked(View view) {
        // Trading needs read-write access: a read-only session asks the switch logic for it, whose
        // launchRequestedActivity then sends the preview; a read-write session sends it at once.
        if (Control.instance().isReadOnly()) {
            getSwitchLogic().upgradeWhenReady(null);
        } else {
            onRoRwSwitchConfirmed(this);
        }
    }

    private void onCostImpactClicked(View view) {
        requestOrderPreview();
    }

    /**
     * Starts this screen through RoRwSwitchLogic rather than a plain startActivity, with no extra
     * argument.
     */
    public static void launch(BaseActivity activity) {
        RoRwSwitchLogic.startActivity(activity, new Intent(activity, CloseAllPositionsActivity.class), null);
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        setContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.close_all_positions);
        View rootView = getRootView2();

        View.OnClickListener onCancelClicked = this::onCancelClicked;

        TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setTitleText(StringResources.getString(R.string.CLOSE_POSITIONS));
            toolbar.getNavigationView().setOnClickListener(onCancelClicked);
            toolbar.setBackgroundColor(BaseUIUtil.getAttrColor(rootView, R.attr.colorSell));
            toolbar.setInverted(true);
        }
        rootView.findViewById(R.id.cap_cancel).setOnClickListener(onCancelClicked);
        rootView.findViewById(R.id.cap_confirm).setOnClickListener(this::onConfirmClicked);
        costImpactView = rootView.findViewById(R.id.cap_cost_impact);

        costImpactView.setOnClickListener(this::onCostImpactClicked);

        // Both times are null on a first start and come back under the keys written in
        // onSaveStateHook after recreation.
        String firstOrderTime = savedInstanceState != null ? savedInstanceState.getString("atws.cap.order.time.extra") : null;
        String secondOrderTime = savedInstanceState != null ? savedInstanceState.getString("atws.cap.order.cancel.time.extra") : null;

        orderPanel = new AccountController(this, (ViewGroup) rootView.findViewById(R.id.container), firstOrderTime, secondOrderTime);

        // Uses only the data present at creation; later changes arrive through onConfigChanged.
        AccountRelatedData orderData = getSubscription4().getAccountData();
        if (orderData != null && orderData.hasCostImpact()) {
            costImpactView.setVisibility(View.VISIBLE);
        }
        // Opens the confirmation dialog only on a fresh start, so recreating the screen with saved
        // state does not show it again.
        if (savedInstanceState == null && Account.isConfirmationRequired(Control.instance().account())) {
            showDialog(163);
        }
        new PrivacyModeSnackbar().showInActivity(this, costImpactView);
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public void onConfigChanged(AccountRelatedData orderData) {
        // Unlike onCreateContent, this can also hide the entry again when the new data has no cost
        // impact.
        BaseUIUtil.setVisible(costImpactView, orderData.hasCostImpact());
    }

    @Override
    public void onResumeSetup() {
        super.onResumeSetup();
        if (orderPanel != null) {
            orderPanel.resume();
        }
    }

    @Override
    public void onSaveStateHook(Bundle outState) {
        super.onSaveStateHook(outState);
        // These keys must match the ones read in onCreateContent, or the times are lost on
        // recreation.
        outState.putString("atws.cap.order.time.extra", orderPanel.getOrderTime());
        outState.putString("atws.cap.order.cancel.time.extra", orderPanel.getCancelTime());
    }

    @Override
    public Boolean getSystemDarkOverride() {
        return true;
    }

    @Override
    public void onPermissionsResult(boolean granted) {
        // Acts only when requestOrderPreview left the waiting flag set, so a grant for some other
        // request sends nothing. The retry is posted to run after this callback returns.
        if (granted && getSubscription4().isWaitingForPermission()) {
            BaseTwsPlatform.post(this::requestOrderPreview);
        }
    }

    @Override
    public RoRwSwitchLogic createSwitchLogic() {
        return new RoRwSwitchLogic(this) {
            @Override
            public String getLogTag() {
                return "CloseAllPositionsActivity.RoRwSwitchLogic";
            }

            @Override
            public boolean launchRequestedActivity(Activity target, Intent intent) {
                // When the base logic handles the intent, it stops there; otherwise the switch is
                // done and the plain preview is sent.
                if (super.launchRequestedActivity(target, intent)) {
                    return true;
                }
                onRoRwSwitchConfirmed(CloseAllPositionsActivity.this);
                return true;
            }
        };
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_close_all_positions;
    }

    @Override
    public AccountRelatedDataSubscription getSubscription4() {
        // Reuses the subscription the base activity currently holds and creates one, keyed by
        // getSubscriptionCallbacks, only when there is none.
        if (presenter == null) {
            presenter = (AccountRelatedDataSubscription) getCurrentSubscription();
        }

        if (presenter == null) {
            presenter = new AccountRelatedDataSubscription(getSubscriptionCallbacks());
        }
        return presenter;
    }

    @Override
    public boolean hasAdjustResizeMode() {
        return true;
    }

    /**
     * Shared path for the plain preview, reached from onConfirmClicked and from the switch logic.
     */
    public static void onRoRwSwitchConfirmed(CloseAllPositionsActivity activity) {
        activity.showOrderPreview();
    }

    public final void showOrderPreviewWithCost() {
        CloseAllPositionsParams order = orderPanel.createParams();
        // When createParams yields null, no request is sent.
        if (order != null) {
            getSubscription4().sendOrderRequest(AlertEvent.createPreviewWithCostRequest(order));
        }
    }

    public final void showOrderPreview() {
        CloseAllPositionsParams order = orderPanel.createParams();
        if (order != null) {
            getSubscription4().sendOrderRequest(AlertEvent.createPreviewRequest(order));
        }
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionCallbacks() {
        return SubscriptionMgr.closeAllPositionsSubscription;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Dialogs 110 and 113 come from the subscription, and 113 is built with the caller's args;
        // any other id goes to the base class.
        if (id == 110) {
            return getSubscription4().createConfirmDialog();
        } else if (id == 113) {
            return getSubscription4().createErrorDialog(this, args);
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (orderPanel != null) {
            orderPanel.pause();
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == 113 && dialog instanceof TradeResult) {
            ((TradeResult) dialog).showErrorMessage(args.getString("cap_error_message", ""));
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (orderPanel != null) {
            orderPanel.stop();
        }
    }

    /**
     * Sets the waiting flag before asking for storage permission. If no request is needed, the
     * flag is cleared and the preview with cost goes out at once. Otherwise only an error is
     * logged and the flag stays set, so onPermissionsResult can send the preview after a grant.
     */
    public void requestOrderPreview() {
        AccountRelatedDataSubscription presenter = getSubscription4();
        presenter.setWaitingForPermission(true);
        if (!PermissionsManager.requestStoragePermissionsIfNeeded(getActivity2())) {
            presenter.setWaitingForPermission(false);
            showOrderPreviewWithCost();
        } else {
            CommonUtils2.logError("CloseAllPositionsActivity.requestOrderPreviewWithIbkrEuCostReport: no external storage permission");
        }
    }

    @Override
    public String getSubscriptionName() {
        return "CloseAllPositionsActivity";
    }
}
