/*
 * Base for a contract-details section that lists the live orders of one contract. The view is
 * inflated once from the subclass layout and cached in contentView, which also starts the order
 * subscription. onViewReady then sets up the list, binds it to the subscription's orders model and
 * fills it, and clearRootView releases the list and drops the cached view. refreshOrder updates
 * the list and shows the view only while orders should be shown. Tapping an order opens the order
 * edit screen, or a bottom sheet when the order's type is not allowed.
 */
package atws.impact.contractdetails3.sections;

import org.json.JSONException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.contracts.SecurityType;
import app.contractdetails.ContractDetailsOrderSubscription;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.impact.transactionhistory.UnsupportedOrderBottomSheetFragment;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.ContractOrdersFragment;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.util.BaseUIUtil;

import control.AppType;
import control.Record;

import orders.OrderRecord;

import utils.CommonUtils2;

public abstract class BaseContractDetailsOrdersFragment extends ContractOrdersFragment<ContractDetailsOrderSubscription> {

    /**
     * Supplied from outside through setRecord; this class only stores and returns it.
     */
    public Record contractRecord;
    public View contentView;

    public abstract int getLayoutResId();

    public void setRecord(Record record) {
        contractRecord = record;
    }

    public Record getRecord() {
        return contractRecord;
    }

    @Override
    public void onFragmentVisible() {
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {}

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and the subscription start happen only on the first call; later calls reuse
        // the cached view until clearRootView drops it.
        if (contentView == null) {
            contentView = inflater.inflate(getLayoutResId(), container, false);
            getOrCreateSubscription();
        }
        return contentView;
    }

    @Override
    public void clearRootView() {
        // Release the list and forget the view so the next onCreateViewGuarded inflates a fresh one.
        releaseList();
        contentView = null;
        super.clearRootView();
    }

    @Override
    public void refreshOrder() {
        // When orders should not be shown the list is not updated at all and the view is hidden as
        // well.
        boolean showOrders = shouldShowOrders();

        if (showOrders) {
            updateList();
        }

        BaseUIUtil.setVisible(contentView, showOrders);
    }

    @Override
    public void onResumeGuarded() {
        // Recurring investments are refreshed before the base resume logic runs.
        RecurringInvestmentManager.getInstance().refreshInvestments(requireContext());
        super.onResumeGuarded();
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);

        initList();

        // The subscription can still be null here, in which case the list is only initialised and
        // updated without a bound model.
        ContractDetailsOrderSubscription subscription = getSubscription();
        if (subscription != null) {
            bindOrders(subscription.getOrdersModel());
        }
        updateList();
    }

    @Override
    public ActivityStateMask getActivityStateMask() {
        // Only a BaseActivity host provides a state mask; any other host yields null.
        return getActivity() instanceof BaseActivity ? (((BaseActivity) getActivity()).getModel2()) : null;
    }

    @Override
    public boolean hasRightPane() {
        return false;
    }

    @Override
    public int getListViewId() {
        return R.id.live_orders_list;
    }

    @Override
    public void openOrderEditActivity(OrderRecord startPosition, Double scrollPercent) {
        FragmentActivity activity = getHostActivity();
        // Without a host activity no intent can be built, so the tap is logged and dropped.
        if (activity == null) {
            CommonUtils2.logError("ContractDetailsOrdersFragment.openOrderEditActivity: failed due none-safe state");
            return;
        }

        SecurityType securityType = SecurityType.fromCode(startPosition.getAccountId());
        // The allowed check applies only in the impact app type; otherwise every order goes
        // straight to the edit screen.
        if (AppType.impact() && !SecurityType.isAllowed(securityType, startPosition.isLocked())) {
            UnsupportedOrderBottomSheetFragment
                    .create(startPosition)
                    .showSwapDialog(getParentFragmentManager());
        } else {
            Intent intent = BaseOrderEditFragment.createIntentFromOrder(activity, startPosition, Boolean.TRUE, scrollPercent);
            getTable().openActivity(intent);
        }
    }

}
