/*
 * Adds event contract controls to the trading permission panel: watchlist and alert icons plus buy
 * and close buttons. bindViews must run before the other overrides, which use those views. The
 * layout steps add them to the container, updatePanel gives all four the shared action listener,
 * and each record decides whether buy and close are visible. The footer shows the alert icon when
 * alerts can be created, and then asks a ContractDetailsActivity4 host to schedule the alerts
 * tooltip.
 */
package atws.activity.contractdetails4;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import atws.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog;
import atws.activity.contractdetails.TradingRestrictedBottomSheetDialog;
import atws.activity.contractdetails.TradingPermissionPanel;
import atws.activity.contractdetails2.ContractDetailsViewState;
import atws.app.R;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;

import control.Record;

import java.util.List;

public class EventContractButtonsPanel extends TradingPermissionPanel {
    public ImageView watchlistIcon;
    public ImageView alertIcon;

    public Button buyButton;
    public Button closeButton;

    public EventContractButtonsPanel(final ContractDetailsViewState host) {
        super(host);
    }

    @Override
    public String getLogTag() {
        return "ButtonsPanelAdapter4";
    }

    @Override
    public void onNoRecord() {

    }

    @Override
    public void setBlocksVisible(boolean visible) {
        super.setBlocksVisible(visible);
        // Buy is always hidden here and close only when blocks are hidden. updateDetails decides
        // both again for each record.
        buyButton.setVisibility(View.GONE);
        if (!visible) {
            closeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindViews() {
        super.bindViews();
        watchlistIcon = container.findViewById(R.id.add_to_watchlist);
        alertIcon = container.findViewById(R.id.create_alert);
        buyButton = container.findViewById(R.id.event_trader_buy);
        closeButton = container.findViewById(R.id.event_trader_close);
    }

    @Override
    public void updatePanel() {
        super.updatePanel();
        watchlistIcon.setOnClickListener(actionClickListener);
        alertIcon.setOnClickListener(actionClickListener);

        buyButton.setOnClickListener(actionClickListener);
        closeButton.setOnClickListener(actionClickListener);

        // The footer is refreshed only while the host is showing, and the container is then hidden
        // when the host is collapsed.
        if (((ContractDetailsViewState) host).isShowing()) {
            updateFooter();
            BaseUIUtil.setVisibleOrGone(container, !((ContractDetailsViewState) host).isCollapsed());
        }
    }

    @Override
    public BaseTradingRestrictedBottomSheetDialog createReasonsDialog(CharSequence failReason) {
        return TradingRestrictedBottomSheetDialog.createInstance(failReason);
    }

    @Override
    public void updateDetails(Record r) {
        super.updateDetails(r);
        // Buy shows only when forecast is disabled for the record. Close also needs an open
        // position.
        BaseUIUtil.setVisibleOrGone(buyButton, OrderUtils.isForecastDisabled(r));
        BaseUIUtil.setVisibleOrGone(closeButton, OrderUtils.isForecastDisabled(r) && r.hasPosition());
    }

    @Override
    public void updateFooter() {
        super.updateFooter();

        boolean canCreateAlert = ((ContractDetailsViewState) host).getContractDetails().canCreateAlert();
        FragmentActivity activity = host.getActivity();
        BaseUIUtil.setVisibleOrGone(alertIcon, canCreateAlert);

        // The tooltip is requested only from the CD4 activity, which itself limits the alerts
        // tooltip to one per activity.
        if (activity instanceof ContractDetailsActivity4) {
            ContractDetailsActivity4 cd4Activity = (ContractDetailsActivity4) activity;
            if (canCreateAlert) {
                cd4Activity.scheduleTooltip(alertIcon);
            }
        }
    }

    @Override
    public void addExtraViews() {
        // The reversed setting swaps both the two link views and the two buttons.
        if (ConfigStorage.instance.isButtonsOrderReversed()) {
            container.addView(rightLinkView);
            container.addView(leftLinkView);
            container.addView(closeButton);
            container.addView(buyButton);
        } else {
            container.addView(leftLinkView);
            container.addView(rightLinkView);
            container.addView(buyButton);
            container.addView(closeButton);
        }
    }

    @Override
    public void layoutPanel() {
        // The icons go into the container before the base layout runs.
        container.addView(watchlistIcon);
        container.addView(alertIcon);
        super.layoutPanel();
    }

    @Override
    public List<View> getVisibleViews() {
        List<View> views = super.getVisibleViews();
        views.add(watchlistIcon);
        views.add(alertIcon);
        return views;
    }
}
