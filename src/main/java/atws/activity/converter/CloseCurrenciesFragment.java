/*
 * Concrete close-currencies screen built on BaseCloseCurrenciesFragment. It adds manual order-time
 * and cancel-time rows, each driven by a CalendarOrderEntry, plus a commission note and an FAQ
 * menu action. initViews builds both rows, fills them from saved state or from the selected
 * account, and starts them hidden. updateViews then shows them only when there are non-base
 * balances and the selected account allows manual order time. The button opens a bottom sheet with
 * the selected currency codes, the order origin and both chosen times.
 */
package atws.activity.converter;

import currency.Currency2;

import account.Account;

import app.orders.entry.CalendarOrderEntry;

import logging.StringChecks;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.animation.LayoutTransition;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.OrderEntryFlags;
import atws.shared.activity.orders.OrderParamItem;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import resources.StringResources;

import utils.CommonUtils2;

/**
 * Provides UI for closing all non-base currencies.
 */
public class CloseCurrenciesFragment extends BaseCloseCurrenciesFragment<CloseCurrenciesActivity> implements OrderEntryFlags, ConfigMenuSupport {
    /**
     * updateViews only ever makes this visible; it never hides it again.
     */
    public View bottomPanelShadow;

    public View orderTimeView;
    public CalendarOrderEntry orderTimeController;

    public View cancelTimeView;
    public CalendarOrderEntry cancelTimeController;

    @Override
    public void openBottomSheet() {
        // Every code is followed by a comma, so selecting EUR and GBP yields "EUR,GBP," with a
        // trailing comma.
        StringBuilder sb = new StringBuilder();
        List<Currency2> currs = getSubscription().getFilteredCurrencies();
        // With an empty selection it only logs an error and opens nothing; the button is normally
        // disabled in that case.
        if (CommonUtils2.isCollectionEmpty(currs)) {
            CommonUtils2.logError("Trying to open Close Currency bottom sheet w/o selection...");
        } else {
            for (Currency2 cur : currs) {
                sb.append(cur.getCode());
                sb.append(",");
            }
            // Both time controllers are created in initViews, so this must run after the view
            // exists. The order origin comes from the arguments set by the activity.
            BaseCloseCurrencyBottomSheetFragment.showCloseCurrencySheetIfPossible(getConverterActivity(), getChildFragmentManager(), sb.toString(),
                    getArguments().getString("atws.act.contractdetails.orderOrigin"), orderTimeController.getTimeMillisValue(), cancelTimeController.getTimeMillisValue());
        }
    }

    @Override
    public void updateViews() {
        super.updateViews();

        // The time rows exist only after initViews has run.
        if (orderTimeView == null || cancelTimeView == null) {
            return;
        }

        List<Currency2> curs = getSubscription().getCurrencies();
        if (hasVisibleItems(curs)) {
            // hasPendingChanges here means the selected account allows manual order time; it shows
            // the rows and the shadow together.
            BaseUIUtil.setVisibleOrGone(orderTimeView, hasPendingChanges());
            BaseUIUtil.setVisibleOrGone(cancelTimeView, hasPendingChanges());
            if (hasPendingChanges()) {
                bottomPanelShadow.setVisibility(View.VISIBLE);
            }
        } else {
            orderTimeView.setVisibility(View.GONE);
            cancelTimeView.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so the FAQ menu item can hold it as a method reference.
     */
    private static void showFaq() {
        LinksUtils2.openFaqPage("all_close_nominal_fx", StringResources.getString(R.string.CLOSE_CURRENCIES_FAQ_HEADER), false);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public int getLayoutId5() {
        return R.layout.close_currencies;
    }

    @SuppressWarnings("UnusedDeclaration")
    public final void onCancelTimeHintClick(View view) {
        BaseUIUtil.createDialogWithResId(getConverterActivity(), R.string.CAP_ORDER_CANCEL_TIME_HINT, null).show();
    }

    /**
     * Builds the cancel-time row with a visible info icon that opens a hint dialog.
     */
    public final void initCancelTime(View view, Bundle savedInstanceState) {
        cancelTimeView = view.findViewById(R.id.cap_order_cancel_time);
        TextView label = cancelTimeView.findViewById(R.id.cap_row_label);
        label.setText(R.string.MANUAL_CANCEL_TIME);
        View info = cancelTimeView.findViewById(R.id.cap_item_info);
        info.setVisibility(View.VISIBLE);
        info.setOnClickListener(this::onCancelTimeHintClick);

        String savedCancelTime = null;
        if (savedInstanceState != null) {
            savedCancelTime = savedInstanceState.getString("atws.close.currencies.order.cancel.time.extra");
        }
        // The NO_OP listener means value changes are not pushed anywhere; openBottomSheet reads
        // the time when it is needed.
        cancelTimeController = new CalendarOrderEntry(this, getConverterActivity(),
                cancelTimeView, OrderParamItem.OrderParamListener.NO_OP);
        // A date saved by saveState takes priority; otherwise the row starts from the selected
        // account's state.
        if (StringChecks.isNotEmpty(savedCancelTime)) {
            cancelTimeController.setDateAndRefresh(savedCancelTime);
        } else {
            cancelTimeController.applyAccountState(Control.instance().getSelectedAccount());
        }
    }

    /**
     * Repurposed to report whether the selected account allows manual order time, which decides if
     * updateViews shows the time rows.
     */
    @Override
    public boolean hasPendingChanges() {
        return Account.isManualOrderTimeAllowed(Control.instance().getSelectedAccount());
    }

    /**
     * Builds the order-time row in the same way as the cancel-time row, but without an info icon.
     */
    public final void initOrderTime(View view, Bundle savedInstanceState) {
        orderTimeView = view.findViewById(R.id.cap_order_time);
        TextView label = orderTimeView.findViewById(R.id.cap_row_label);
        label.setText(R.string.MANUAL_ORDER_TIME);

        String savedOrderTime = null;
        if (savedInstanceState != null) {
            savedOrderTime = savedInstanceState.getString("atws.close.currencies.order.time.extra");
        }
        orderTimeController = new CalendarOrderEntry(this, getConverterActivity(),
                orderTimeView, OrderParamItem.OrderParamListener.NO_OP);
        if (StringChecks.isNotEmpty(savedOrderTime)) {
            orderTimeController.setDateAndRefresh(savedOrderTime);
        } else {
            orderTimeController.applyAccountState(Control.instance().getSelectedAccount());
        }
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);

        // The two controllers are created together in initViews, so both dates are saved only if
        // the view was built.
        if (orderTimeController != null && cancelTimeController != null) {
            outState.putString("atws.close.currencies.order.time.extra", orderTimeController.getDateString());
            outState.putString("atws.close.currencies.order.cancel.time.extra", cancelTimeController.getDateString());
        }
    }


    @Override
    public List<PageConfigContext> getMenuItems() {
        List<PageConfigContext> res = new ArrayList<>();
        // The FAQ action runs showFaq, which opens the close-currencies FAQ page.
        res.add(new PageConfigContext(R.string.FAQ, PageConfigContext.PageConfigType.ACTION, CloseCurrenciesFragment::showFaq,
                null, "FAQ", Integer.valueOf(R.drawable.ic_help)));
        return res;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each controller is destroyed only if initViews created it.
        if (orderTimeController != null) {
            orderTimeController.destroy();
        }
        if (cancelTimeController != null) {
            cancelTimeController.destroy();
        }
    }

    @Override
    public void initViews(View view, Bundle savedInstanceState) {
        // Must come first, because the base class wires and enables the button right after
        // initViews returns.
        setButton((Button) view.findViewById(R.id.converter_btn));

        bottomPanelShadow = view.findViewById(R.id.bottom_panel_shadow);
        TextView commissionCosts = view.findViewById(R.id.commission_costs);
        final int accentColor = BaseUIUtil.getThemeColorForView(view, R.attr.colorAccent);
        ConverterFragment.updateCommissionCosts(commissionCosts, bottomPanelShadow, accentColor,
                StringResources.getString(R.string.CREATE_ORDERS_TO_ESTIMATE));
        // Both rows have to exist before configureContentView, which hides them without null
        // checks.
        initOrderTime(view, savedInstanceState);
        initCancelTime(view, savedInstanceState);

        // Passing false removes any layout transition, so the initial hide is not animated.
        configureContentView(view, false);
    }

    /**
     * Puts the time rows in their start state (hidden) before updateViews shows them for an account
     * that allows manual order time; with animate the row changes are animated.
     */
    private void configureContentView(View view, boolean animate) {
        // With animate set, a LayoutTransition animates later visibility changes of direct
        // children; otherwise any existing transition is removed.
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setLayoutTransition(animate ? new LayoutTransition() : null);
        }
        orderTimeView.setVisibility(View.GONE);
        cancelTimeView.setVisibility(View.GONE);
    }

    @Override
    public void onAccountUpdate(Account account) {
        // The account listener can fire before the view is built, so the controllers are updated
        // only once they exist.
        if (orderTimeController != null && cancelTimeController != null) {
            orderTimeController.applyAccount(account);
            cancelTimeController.applyAccount(account);
        }
    }

    @Override
    public String getSubscriptionName() {
        return "CloseCurrenciesFragment";
    }
}
