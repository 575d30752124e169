/*
 * Adapts the quantity field to edit a cash amount. The amount uses whole numbers and no decimal
 * keyboard, is formatted with the unit name in AMOUNT display mode, and is labeled with the amount
 * string. It is shown only for crypto security types whose crypto display rule does not hide the
 * amount control. Order data supplies the cash quantity text when it has one.
 */
package app.orders.editors;

import app.contracts.SecurityType;
import app.logging.StringUtils;
import app.orders.ui.OrderEntryHost;
import app.orders.ui.OrderFieldHolder;
import resources.StringResources;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.CryptoDisplayRule;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.util.BaseUIUtil;

import java.util.UnknownFormatConversionException;

import orders.OrderData;
import orders.OrderRulesResponse;

public class AmountOrderParam extends ImpactOrderParamQty {

    public AmountOrderParam( OrderEntryHost host, OrderEditorParams params ) {
        super( host, params );
    }

    @Override
    public OrderFieldViews createBinding( OrderEditorParams params ) {
        return new OrderFieldItem( Oe2EditorType.AMOUNT, this, params );
    }

    @Override
    public int getFocusRequesterId() {
        return R.id.hidden_focus_requester_amount;
    }

    @Override
    public int getDecimalPlaces() {
        return 0;
    }

    @Override
    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return BaseOrderEntryDataHolder.ControlType.AMOUNT;
    }

    @Override
    public String formatQty( Double value, boolean decimalPoint ) {
        try {
            // A null amount formats as an empty string.
            if( value == null ) {
                return "";
            }

            final OrderEntryHost host = getHost();

            // When the inherited overrideDisplay flag is set, no unit name is appended.
            return OrderRulesResponse.formatWithUnit( value, decimalPoint, host.getSecurityType(), host.getSide(),
                    OrderRulesResponse.QuantityDisplayMode.AMOUNT, "", overrideDisplay ? null : getOrderRules().getUnitName() );

        } catch( UnknownFormatConversionException e ) {
            // A format conversion failure falls back to the plain numeric string.
            return value.toString();
        }
    }

    @Override
    public void onUpdate() {

        final boolean visible = isAmountEnabled();
        final OrderFieldHolder binding = getBinding();

        // The binding is dereferenced without a null check, so onUpdate requires it to exist.
        getHost().setFieldState( visible, binding.getEditorType() );
        if( binding.hasSpinner() ) {
            binding.setRootVisible( visible );
        } else {
            BaseUIUtil.setVisibleOrGoneAll( visible, getAllViews() );
        }
    }

    @Override
    public Object extractQuantity( OrderData order ) {
        // A cash order's cash amount is used as the amount; otherwise the superclass resolves the
        // value.
        final String num = order.cashQuantityText();
        return !StringUtils.isNotEmpty( num ) ? super.extractQuantity( order ) : num;
    }

    @Override
    public void updateHint( boolean reverseSide ) {
        final OrderFieldViews container = getBinding();
        final OrderFieldViews.FieldTextView callback = container != null ? container.getTextWrapper() : null;
        if( callback != null ) {
            // The label is the same whatever the side, so reverseSide is not used.
            callback.setLabel( StringResources.getString( R.string.AMOUNT ) );
        }
    }

    @Override
    public boolean usesDecimalKeyboard() {
        return false;
    }

    public CryptoDisplayRule.ControlState getAmountControlState() {
        final CryptoDisplayRule rule = getHost().getCryptoDisplayRule();
        // Returns null when the host has no crypto display rule.
        return rule != null
               ? rule.getAmountState()
               : null;
    }

    public boolean isAmountEnabled() {
        // Both conditions must hold: the security type is crypto and the amount state is not
        // hidden.
        return SecurityType.isCrypto( getHost().getSecurityType() ) && !CryptoDisplayRule.isHidden( getAmountControlState() );
    }
}
