/*
 * Binds a price field to the order host. The price is held as a FractionalPrice inside an
 * OrderParamValueHolder, and the class formats, validates and steps it by ticks. Subclasses supply
 * the required and enabled flags, the two error messages and optional bounds; the bounds default
 * to null, which means no limit. applyValue goes through setPriceHolder, which stores the value
 * and rewrites the edit text. applyIncrement computes the next price with roundToTick and then
 * announces it, and validatePrice backs both the label text and isValidValue.
 */
package app.orders.editors;

import android.view.View;

import atws.app.R;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.ui.component.PriceArithmetic;

import app.orders.ui.OrderEntryFieldBinder;
import app.orders.ui.OrderEntryHost;
import app.orders.ui.OrderFieldHolder;
import resources.StringResources;

import control.FractionalPrice;
import control.PriceRule;
import control.Record;

import orders.OrderRulesResponse;

import utils.CommonUtils2;

/**
 * Internal representation of price editing field
 */
public abstract class AbstractPriceOrderParam extends OrderEntryFieldBinder {

    /**
     * When set, the value is formatted as if the field had focus.
     */
    public boolean focused = false;

    public AbstractPriceOrderParam( OrderEntryHost host, OrderEditorParams params ) {
        super( host, params );
    }

    /**
     * @return price from holder, or the record price when the holder has none.
     */
    public static Double resolvePrice(OrderParamValueHolder priceHolder, Record record, char side, OrderRulesResponse rules) {
        // A null holder yields a null value; the cast assumes the holder always carries a
        // FractionalPrice.
        final FractionalPrice fractionalPrice = priceHolder != null ? (FractionalPrice) priceHolder.getValue() : null;
        final Double value0 = fractionalPrice != null ? fractionalPrice.boxValue() : null;

        // A null value counts as 0, so null, zero and the PriceRule min/max sentinels all fall
        // back to the record's default price for the side. For example, a holder at 0.0 returns
        // the default price and a holder at 12.5 returns 12.5.
        return ( CommonUtils2.valueOrDefaultDouble( value0, 0 ) == 0 || PriceRule.isMinValue( value0 ) || PriceRule.isMaxValue( value0 ) )
                ? OrderUtils.getDefaultOrderPrice( record, side, rules )
                : value0;
    }

    /**
     * Steps the current price up or down.
     */
    @Override
    public void applyIncrement( boolean forward ) {
        // roundToTick starts from the current raw value. setPriceHolder stores the result and
        // refreshes the text, so the announcement below already reads the new value.
        setPriceHolder( new OrderParamValueHolder( roundToTick( (OrderParamValueHolder)getRawValue(), getHost(), getOrderRules(), forward ) ) );

        OrderFieldViews.FieldTextView textWrapper = getBinding().getTextWrapper();
        // Without a text wrapper the generic price label names the field in the announcement.
        CharSequence label = textWrapper != null ? textWrapper.getLabel() : StringResources.getString( R.string.PRICE );
        getBinding().getEditView().announceForAccessibility( StringResources.getFormattedString( R.string.ACCESSIBILITY_VALUE_UPDATED,
                label, getRawValue() ) );
    }

    @Override
    public String getLabelText() {
        // The label shows the label-form validation message, or null when the price is valid.
        return validatePrice( (OrderParamValueHolder)getRawValue(), true );
    }

    @Override
    public String formatValue( Object value ) {
        return formatPriceValue( (OrderParamValueHolder)value );
    }

    /**
     * Requires getOrderRules() to be non-null, because the unit name is read unconditionally; a
     * null holder formats as an empty string.
     */
    public final String formatAnnouncement( OrderParamValueHolder value, boolean fromUser ) {
        FractionalPrice price = value != null ? (FractionalPrice)value.getValue() : null;
        OrderRulesResponse rules = getOrderRules();
        Double priceValue = price != null ? price.boxValue() : null;
        String currency = rules.getUnitName();
        // A currency symbol is added only when the text is not for a user-edited field.
        String currSymbol = !fromUser
                ? OrderUtils.getCurrencySymbolIfUsd( currency, rules.hasMultiple() ) : null;
        return OrderUtils.isNotMaxValue( priceValue ) ?
               OrderUtils.formatPrice( priceValue, rules.getPriceRules(), currSymbol ) : "";
    }

    /**
     * @return primitive price value from holder.
     * Returns Double.MAX_VALUE if price is null.
     */
    public final double getPriceValue( OrderParamValueHolder value ) {
        final FractionalPrice price = value != null ? (FractionalPrice)value.getValue() : null;
        // Double.MAX_VALUE is the "no price" sentinel that validatePrice tests for.
        return price != null ? price.boxValue() : Double.MAX_VALUE;
    }

    public String formatPriceValue( OrderParamValueHolder value ) {
        // Unlike formatAnnouncement, this dereferences value, so the holder must not be null, and
        // it never adds a currency symbol.
        Double price = (value.getValue() != null) ? ((FractionalPrice)value.getValue()).boxValue() : null;
        return OrderUtils.isNotMaxValue( price ) ?
               OrderUtils.formatPrice( price, getOrderRules().getPriceRules() ) : "";
    }

    /**
     * @return message for a price that is not positive.
     */
    public abstract String getInvalidPriceMessage();

    /**
     * @return message for a missing price.
     */
    public abstract String getMissingPriceMessage();

    public final FractionalPrice roundToTick( OrderParamValueHolder holder, OrderEntryHost host, OrderRulesResponse orderRules, boolean forward ) {
        FractionalPrice fractional = holder != null ? (FractionalPrice) holder.getValue() : null;

        // A missing holder is treated as 0.0, which is not a sentinel, so stepping starts from
        // zero.
        Double value0 = fractional != null ? fractional.getValue() : 0.0;
        final PriceRule priceRule = orderRules.getPriceRules();

        // A sentinel is replaced by the default order price, and stepping then continues from that
        // price.
        if( PriceRule.isMaxValue( value0 ) || PriceRule.isMinValue( value0 ) ) {
            value0 = OrderUtils.getDefaultOrderPrice( host.getRecord(), host.getSide(), orderRules );
        } else if( value0.equals( getUpperBound() ) && forward || isAboveUpperBound( value0 ) ) {
            return priceRule.toPriceOrNull( getUpperBound() );
        } else if( value0.equals( getLowerBound() ) && !forward || isBelowLowerBound( value0 ) ) {
            return priceRule.toPriceOrNull( getLowerBound() );
        }
        // The step size depends on the current value and the order rules.
        double increment = OrderUtils.getRoundedValue( value0, orderRules );

        // The last argument is a floor, so both paths pass the lower bound; a forward step is
        // clamped to the upper bound here.
        if( forward ) {
            FractionalPrice next = PriceArithmetic.addPrice( value0, priceRule, increment, getLowerBound() );
            // A forward step that overshoots the upper bound is replaced by the bound itself.
            return isAboveUpperBound( next.getValue() ) ? priceRule.toPriceOrNull( getUpperBound() ) : next;
        }
        return PriceArithmetic.subtractPrice( value0, priceRule, increment, getLowerBound() );
    }

    /**
     * @return true if price value is required
     */
    public abstract boolean isPriceRequired();

    /**
     * @return true if price value editor is enabled.
     */
    public abstract boolean isPriceEnabled();

    @Override
    public void onUpdate() {
        // The same flag is reported to the host and controls the visibility of the field root.
        final boolean priceEnabled = isPriceEnabled();
        getHost().setFieldState( priceEnabled, getBinding().getEditorType() );
        getBinding().setRootVisible( priceEnabled );
    }

    @Override
    public boolean isValidValue( Object value ) {
        return isValidPrice( (OrderParamValueHolder)value );
    }

    public boolean isValidPrice( OrderParamValueHolder holder ) {
        // The price is valid only when the plain-message validation returns no error.
        return validatePrice( holder, false ) == null;
    }

    public final boolean isBelowLowerBound( Double value ) {
        // A null value or a null bound means no limit, so the result is false.
        return value != null && getLowerBound() != null && value < getLowerBound();
    }

    /**
     * Returns null, meaning no upper bound; subclasses override this to clamp roundToTick.
     */
    public Double getUpperBound() {
        return null;
    }

    public Double getLowerBound() {
        return null;
    }

    public final boolean isAboveUpperBound( Double value ) {
        return value != null && getUpperBound() != null && value > getUpperBound();
    }

    public void setPriceHolder( OrderParamValueHolder value ) {
        // Calls the base applyValue directly, because this class's override routes back here and
        // would recurse.
        super.applyValue( value );

        final OrderFieldHolder binding = getBinding();

        final View textView = binding != null ? binding.getEditView() : null;

        if( textView != null ) {
            // The text is formatted without a currency symbol while the field has focus or the
            // focused flag is set. Without a binding or an edit view, only the stored value
            // changes.
            binding.setText( formatAnnouncement( value, focused || textView.hasFocus() ) );
        }
    }

    public void setFocused( boolean focused ) {
        this.focused = focused;
    }

    /**
     * @return validation error message, or null if the price is valid.
     */
    public final String validatePrice(OrderParamValueHolder holder, boolean forLabel) {
        // A missing price arrives as Double.MAX_VALUE.
        double value = getPriceValue( holder );

        boolean priceRequired = isPriceRequired();
        boolean fractional = getOrderRules().getPriceRules().isFractional();
        String errorMsg = null;
        // A missing price is an error only when a price is required; a missing, optional price
        // returns null.
        if( value == Double.MAX_VALUE && priceRequired ) {
            errorMsg = forLabel ? getMissingPriceMessage() : "Price is required";
        } else if( value != Double.MAX_VALUE ) {
            // Rules that use fractional prices skip both sign checks. With non-fractional rules,
            // -1 in plain form gives "Negative prices are not allowed", and 0 passes when no price
            // is required.
            if( !fractional ) {
                if( CommonUtils2.isZero( value ) && priceRequired ) {
                    errorMsg = forLabel ? getInvalidPriceMessage() : "Price must be positive";
                } else if( value < 0 ) {
                    errorMsg = forLabel ? getInvalidPriceMessage() : "Negative prices are not allowed";
                }
            }
        }
        return errorMsg;
    }

    @Override
    public void applyValue( Object value ) {
        // Every stored value is formatted into the edit text by setPriceHolder.
        setPriceHolder( (OrderParamValueHolder)value );
    }
}
