/*
 * Extends the trading permission panel with a full chart button and buy and close trade buttons
 * for contract details. bindViews finds the three views and routes buy and close through the
 * shared actionClickListener. addExtraViews inserts the trade buttons in an order taken from
 * config, and resetPanel puts the chart button back at the front. onNoRecord and updatePanel keep
 * the chart button only in the "dual" case. updateDetails shows each trade button from the
 * record's trade and position state. The host is always cast to ContractDetailsViewState for these
 * checks.
 */
package atws.activity.contractdetails2;

import android.view.View;

import atws.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog;
import atws.activity.contractdetails.TradingPermissionPanel;
import atws.activity.contractdetails.TradingRestrictedBottomSheetDialog;
import atws.app.R;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;

import control.Record;

import java.util.List;

import app.logging.StringUtils;

public class ButtonsPanelAdapter extends TradingPermissionPanel {
    public View fullChartButton;
    public View tradeBuyButton;
    public View tradeCloseButton;

    public ButtonsPanelAdapter(final ContractDetailsViewState host) {
        super(host);
    }

    @Override
    public String getLogTag() {
        return "ButtonsPanelAdapter";
    }

    @Override
    public List getVisibleViews() {
        // The chart button joins whatever views the base panel reports as visible.
        List views = super.getVisibleViews();
        views.add(fullChartButton);
        return views;
    }

    @Override
    public void addExtraViews() {
        // The config setting only swaps the order of close and buy in the container.
        if (ConfigStorage.instance.isCloseFirst()) {
            container.addView(tradeCloseButton);
            container.addView(tradeBuyButton);
        } else {
            container.addView(tradeBuyButton);
            container.addView(tradeCloseButton);
        }
    }

    @Override
    public void onNoRecord() {
        boolean isForTablet = ((ContractDetailsViewState) host).isExpanded();
        boolean isLoaded = ((ContractDetailsViewState) host).isLoaded();
        // Dual means neither expanded nor loaded. For example, a collapsed view still loading
        // gives true, so the chart button keeps its click listener; if either flag is true the
        // button is hidden.
        boolean isDual = !isForTablet && !isLoaded;
        if (fullChartButton != null) {
            if (!isDual) {
                fullChartButton.setVisibility(View.GONE);
            } else {
                fullChartButton.setOnClickListener(actionClickListener);
            }
        }

        if (isDual) {
            // The dual layout shrinks the empty-state text to button height and two lines;
            // otherwise it uses the error height and three lines.
            emptyStateView.getLayoutParams().height = StringUtils.getDimension(R.dimen.ct_new_button_height);
            emptyStateView.setMaxLines(2);
        } else {
            emptyStateView.getLayoutParams().height = StringUtils.getDimension(R.dimen.cd_error_height);
            emptyStateView.setMaxLines(3);
        }
    }

    @Override
    public void setBlocksVisible(boolean tradable) {
        // Buy is always hidden here and close only when not tradable; updateDetails later shows
        // them again from the record.
        tradeBuyButton.setVisibility(View.GONE);
        if (!tradable) {
            tradeCloseButton.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void bindViews() {
        super.bindViews();
        fullChartButton = container.findViewById(R.id.full_chart);
        tradeBuyButton = container.findViewById(R.id.event_trader_buy);
        tradeCloseButton = container.findViewById(R.id.event_trader_close);
        tradeBuyButton.setOnClickListener(actionClickListener);
        tradeCloseButton.setOnClickListener(actionClickListener);
    }
    
    @Override
    public void resetPanel() {
        super.resetPanel();
        // Index 0 puts the chart button ahead of the views the base reset leaves in the container.
        container.addView(fullChartButton, 0);
    }

    @Override
    public void updatePanel() {
        super.updatePanel();
        // Nothing changes until the host is initialized; a host that is not showing always hides
        // the chart button.
        if (((ContractDetailsViewState)host).isInitialized()) {
            if (fullChartButton != null) {
                if (((ContractDetailsViewState)host).isShowing()) {
                    boolean isForTablet = ((ContractDetailsViewState)host).isExpanded();
                    boolean isLoaded = ((ContractDetailsViewState)host).isLoaded();
                    boolean isDual = !isForTablet && !isLoaded;
                    if (!isDual) {
                        fullChartButton.setVisibility(View.GONE);
                    } else {
                        fullChartButton.setOnClickListener(actionClickListener);
                    }
                } else {
                    fullChartButton.setVisibility(View.GONE);
                }
            }

            updateFooter();
        }
    }

    @Override
    public BaseTradingRestrictedBottomSheetDialog createReasonsDialog(CharSequence errors) {
        return TradingRestrictedBottomSheetDialog.createInstance(errors);
    }

    @Override
    public void updateDetails(Record r) {
        // Close needs both trading permission and an existing position, so a record that can trade
        // without a position shows only buy.
        BaseUIUtil.setVisibleOrGone(tradeBuyButton, r.canTrade());
        BaseUIUtil.setVisibleOrGone(tradeCloseButton, r.canTrade() && r.hasPosition());
    }
}
