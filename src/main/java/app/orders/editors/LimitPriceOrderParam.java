/*
 * Limit-price variant of the price field. It binds a LimitPriceEditor, takes the required and
 * enabled flags from the host, and supplies localized messages for a missing or non-positive
 * price. It loads the price from order data and parses typed text into a price holder under the
 * current price rules.
 */
package app.orders.editors;

import atws.shared.activity.orders.OrderDataParcelable;
import app.xml.tags.AlertFieldIds;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import app.logging.StringUtils;
import app.orders.ui.OrderEntryHost;
import resources.StringResources;

import orders.LabeledInt;
import orders.OrderData;
import orders.OrderRulesResponse;

/**
 * LMT price editor.
 */
public class LimitPriceOrderParam extends AbstractPriceOrderParam {

    public LimitPriceOrderParam( OrderEntryHost host, OrderEditorParams params ) {
        super( host, params );
    }

    @Override
    public OrderFieldViews createBinding( OrderEditorParams params ) {
        return new LimitPriceEditor( Oe2EditorType.LIMIT_PRICE, this, params );
    }

    @Override
    public int getLabelResId() {
        return AlertFieldIds.LIMIT_PRICE.getId();
    }

    @Override
    public LabeledInt getFieldSpec() {
        return BaseOrderEntryDataHolder.MARKET_TYPE;
    }

    @Override
    public int getFocusRequesterId() {
        return R.id.hidden_focus_requester_lmt_price;
    }

    @Override
    public void applyOrder( OrderData order ) {
        final Object price = order.getAllocationTarget();
        // A Double is converted through the price rules; anything else is parsed from its text. A
        // null becomes an empty string, which parseValue maps to the sentinel value.
        setValue( price instanceof Double
                ? new OrderParamValueHolder( getOrderRules().getPriceRules().toPriceOrNull( (Double)price ) )
                : parseValue( price != null ? price.toString() : "" ) );
    }

    /** Shows the price again under the current price rules. */
    public void refreshPrice() {
        // Formats the stored value again, for example after the price rules change.
        updateText( getRawValue() );
    }

    @Override
    protected String ticketValue( OrderDataParcelable ticket ) {
        return ticket.getLimitPrice();
    }

    @Override
    public String getInvalidPriceMessage() {
        return StringResources.getString( R.string.FOCUSED_OE_VALIDATION_ERROR_ENTER_POSITIVE_PRICE );
    }

    @Override
    public String getMissingPriceMessage() {
        return StringResources.getString( R.string.FOCUSED_OE_VALIDATION_ERROR_NO_LIMIT_PRICE );
    }

    @Override
    public boolean isPriceRequired() {
        return getHost().requiresPrice();
    }

    @Override
    public boolean isPriceEnabled() {
        return getHost().isPriceAllowed();
    }

    /**
     * These hooks do nothing here.
     */
    public void onPriceEnd() {}

    public void onPriceStart() {}

    public void onPriceUpdate() {}

    @Override
    public OrderParamValueHolder parseValue( String value ) {
        OrderRulesResponse rule = getOrderRules();
        // The text is normalized before parsing; empty text becomes Double.MAX_VALUE, the sentinel
        // that the price checks treat as missing.
        Double res = StringUtils.isNotEmpty( value )
                ? (parsePrice( StringUtils.normalizeNumber( value ), getOrderRules() )).doubleValue()
                : Double.MAX_VALUE;

        return new OrderParamValueHolder( rule.getPriceRules().toPriceOrNull( res ) );
    }
}
