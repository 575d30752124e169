/*
 * Extends the contract price panel for order screens with a price type label, an optional bond
 * price type label, quote info permissions and an event contract side panel. For records with
 * forecast enabled per OrderUtils, the panel switches to the side helper and bid and ask display
 * and hides the change and quote info parts. Other records use the base panel fields.
 * updateInfoIcon computes the price type visibility, and onBondReportChanged later applies it to
 * whichever label fits. The order status passed to setOrderStatus, together with the preview key,
 * shapes the contract name.
 */
package app.activity.base;

import app.contracts.ContractDescription2;
import app.logging.StringUtils;
import app.resources.ColorIds;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import atws.activity.contractdetails.PricePanelViewModel;
import atws.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionView;
import atws.app.R;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.orders.preview.OrderPreviewUtil;
import atws.shared.util.BaseUIUtil;

import control.EventContractData;
import control.Record;

import orders.OrderRulesResponse;
import orders.OrderStatusRecord;

public class OrderPricePanelViewModel extends PricePanelViewModel {
    public final EventContractPanel sideHelper;
    public final TextView priceTypeView;
    public final TextView priceTypeBondView;
    public final QuoteInfoPermissionView quoteInfoPanel;
    public final String previewKey;
    /**
     * The computed visibility for the price type label. It starts hidden and is applied by
     * onBondReportChanged rather than set directly.
     */
    public int priceTypeVisibility = View.GONE;
    public OrderStatusRecord orderStatus;
    public final TextView changeTextView;
    public final View quoteInfoView;

    public OrderPricePanelViewModel(FragmentActivity activity, View parent, ContractDescription2 contractDescription, boolean showSide,
                                    Record record, boolean asCompact, String previewKey) {
        super(activity, parent, contractDescription, showSide);
        priceTypeView = (TextView) parent.findViewById(R.id.priceTypeS);
        BaseUIUtil.setTestTag(priceTypeView, null, "PRICE_TYPE_S");
        priceTypeBondView = (TextView) parent.findViewById(R.id.priceTypeForBondS);
        // The bond label is optional in the layout, and every later use checks it for null.
        if (priceTypeBondView != null) {
            BaseUIUtil.setTestTag(priceTypeBondView, null, "PRICE_TYPE_S");
        }
        quoteInfoPanel = new QuoteInfoPermissionView(parent, record,  asCompact, false);
        // The full contract details search container is always hidden in this panel.
        BaseUIUtil.setViewVisible(parent.findViewById(R.id.search_full_cd_container), false);
        sideHelper = new EventContractPanel(parent);
        this.previewKey = previewKey;
        // requireViewById throws when the view is absent, so these two views must exist in the
        // layout.
        changeTextView = parent.requireViewById(R.id.changePlaceholderS);
        quoteInfoView = parent.requireViewById(R.id.price_panel_quote_info);
    }

    @Override public void updateInfoIcon(Record record) {
        super.updateInfoIcon(record);
        // Collapsed panels and forecast records hide the price type. Otherwise visibility follows
        // the record's price type, and both labels get the same text.
        if (collapsed || OrderUtils.isForecastEnabled(record)) {
            priceTypeVisibility = View.GONE;
        } else {
            int priceType = BaseUIUtil.getPriceType(record, record.getSecType(), false);
            priceTypeVisibility = BaseUIUtil.isPriceTypeVisible(priceType) ? View.VISIBLE : View.GONE;
            String orderTypeLabel = BaseUIUtil.getPriceTypeText(priceType,  false);
            priceTypeView.setText(orderTypeLabel);
            if (priceTypeBondView != null)
                priceTypeBondView.setText(orderTypeLabel);
        }
    }

    @Override
    public void setTextOnly(TextView textView, CharSequence s) {
        // Empty text hides the target view. For the change view, empty text shows the
        // not-available placeholder in the negative theme colour, and non-empty text hides that
        // placeholder.
        if (StringUtils.isNotEmpty(s)) {
            super.setTextOnly(textView, s);
            BaseUIUtil.setViewVisible(textView, true);
            if (textView.getId() == R.id.changeS) {
                BaseUIUtil.setViewVisible(changeTextView, false);
            }
        } else {
            BaseUIUtil.setViewVisible(textView, false);
            if (textView.getId() == R.id.changeS) {
                changeTextView.setText(R.string.CD_TODAYS_CHANGE_NOT_AVAILABLE);
                changeTextView.setTextColor(getNegativeTextColor());
                BaseUIUtil.setViewVisible(changeTextView, true);
            }
        }
    }

    /**
     * The theme's colour of negative values.
     */
    public int getNegativeTextColor() {
        return BaseUIUtil.getThemeColorForView(changeTextView, ColorIds.negative_color);
    }

    @Override public void setInfoIconVisible(boolean visible) {
        super.setInfoIconVisible(visible);
        // The price type label gets the info click listener only while the info icon is visible.
        priceTypeView.setOnClickListener(visible ? infoClickListener : null);
    }

    @Override
    public void updateRecordWithState(Record record, int state) {
        super.updateRecordWithState(record, state);
        // The quote info panel refreshes after the base update, using the same record.
        quoteInfoPanel.refresh(record);
    }

    @Override public void updateFields(Record record, int state) {
        if (OrderUtils.isForecastEnabled(record)) {
            // For forecast records the change view is hidden, side data is shown, bid and ask are
            // refreshed and the quote info list is hidden. The base field update is skipped.
            BaseUIUtil.setViewVisible(changeTextView, false);
            sideHelper.setDataVisible(true);
            sideHelper.updateRecord(record, sideHelper.getSide());
            updateBidAskPanel(record, true);
            updateBidAskViews(record, true);
            final boolean visible2 = false;
            BaseUIUtil.setViewVisible(changeTextView, visible2);
            quoteInfoPanel.setRecyclerViewVisible(visible2);
        } else {
            sideHelper.setDataVisible(false);
            quoteInfoPanel.setRecyclerViewVisible(true);
            super.updateFields(record, state);
        }
    }

    public void resetSide() {
        sideHelper.stop();
    }

    public EventContractPanel getSideHelper() {
        return sideHelper;
    }

    public EventContractData.Side getSide() {
        return sideHelper.getSide();
    }

    public void clearPrice() {
        if (collapsed) {
            // When collapsed, a snapshot refresh is scheduled with zero delay before the label is
            // cleared.
            OrderStatusRecord.schedule(0L, snapshotRefresher);
        }
        priceTypeView.setText("");
    }

    public void applySide(EventContractData.Side side, Record record, boolean shortSaleEnabled, char typCharacter) {
        // The side state is applied even when the record is null; only the icon and record refresh
        // need a record.
        sideHelper.setSideState(side, shortSaleEnabled, typCharacter);
        if (record != null) {
            updateInfoIcon(record);
            updateRecord(record);
        }
    }

    public void applyPreviewRules(OrderRulesResponse rulesResponse, Record record, EventContractData.Side side, char typCharacter, boolean shortSaleEnabled, boolean adminSettleButtonEnabled) {
        // Only forecast records bind rules to the side helper. For any other record this does
        // nothing.
        if (OrderUtils.isForecastEnabled(record)) {
            sideHelper.setDescription(rulesResponse.getRuleOrderTypes());
            sideHelper.bindRecord(record, side, typCharacter, true, shortSaleEnabled, adminSettleButtonEnabled);

        }
    }

    public void setOrderStatus(Record record, OrderStatusRecord orderStatusRecord) {
        orderStatus = orderStatusRecord;
        updateRecord(record);
    }

    public void setQuoteInfoVisible(final Record record, boolean isVisible) {
        // The description text is refreshed after the visibility change.
        BaseUIUtil.setViewVisible(quoteInfoView, isVisible);
        updateDescriptionText(record);
    }

    @Override public String getContractName(Record record) {
        return StringUtils.emptyIfNull(OrderPreviewUtil.describeRecord(record, previewKey, orderStatus));
    }

    @Override public void onBondReportChanged(boolean isBondReportAvailable) {
        // With a bond report and a bond label, the bond label takes the computed visibility and
        // the plain label is hidden. In every other case the plain label takes it.
        if (isBondReportAvailable && priceTypeBondView != null) {
            priceTypeBondView.setVisibility(priceTypeVisibility);
            priceTypeView.setVisibility(View.GONE);
        } else {
            priceTypeView.setVisibility(priceTypeVisibility);
            if (priceTypeBondView != null) {
                priceTypeBondView.setVisibility(View.GONE);
            }
        }
    }

    @Override public void updateDescription() {
        // Once the side helper is initialized, the base description update is skipped.
        if (sideHelper != null && sideHelper.isInitialized()) return;
        super.updateDescription();
    }
}
