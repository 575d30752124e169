/*
 * Binds the order-type field. Its options are the rule order types filtered to limit, market and
 * stop, and setOrderRules rebuilds them whenever the rules change. Values pass through
 * syncWithRange, which maps a choice outside the options to an UNKNOWN spec unless the order is a
 * working order. applyOrder loads the type from order data, and applyValue stores it through
 * setValueAndDisplay, which shows the label of the type's token.
 */
package app.orders.editors;

import atws.app.R;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import app.logging.StringUtils;
import app.orders.ui.OrderEntryFieldBinder;
import app.orders.ui.OrderEntryHost;
import app.orders.ui.OrderFieldHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import orders.LabeledInt;
import orders.OrderData;
import orders.OrderRulesResponse;
import orders.OrderTypeSpec;
import orders.OrderTypeToken;

import utils.CommonUtils2;

public class ImpactOrderType extends OrderEntryFieldBinder {

    /**
     * A spec with the UNKNOWN token marks a value that lies outside the options.
     */
    public static final OrderTypeSpec DEFAULT_VALUE = new OrderTypeSpec( OrderTypeToken.UNKNOWN.getCode() );
    public static final List<OrderTypeToken> SUPPORTED_TOKENS = Arrays.asList( OrderTypeToken.LIMIT, OrderTypeToken.MARKET, OrderTypeToken.STOP );
    public static final Predicate<OrderTypeSpec> SUPPORTED_PREDICATE = s -> ImpactOrderType.isSupportedType( s );

    public ImpactOrderType( OrderEntryHost host, OrderEditorParams params ) {
        super( host, params );
    }

    public static boolean isSupportedType( OrderTypeSpec value ) {
        return value != null && SUPPORTED_TOKENS.contains( value.getOrderType() );
    }

    public static OrderParamValueHolder syncWithRange( final OrderParamValueHolder value, final List choices,
                                                       boolean workingOrder ) {
        // A null value or an empty choice list gives -1 without a search.
        int index = value != null && !CommonUtils2.isCollectionEmpty( choices )
                ? choices.indexOf( value )
                : -1;

        // Starts from the UNKNOWN default and replaces it only when the value is found.
        OrderParamValueHolder currValue = new OrderParamValueHolder( DEFAULT_VALUE );
        if( !( index < 0 ) ) {
            currValue = (OrderParamValueHolder)choices.get( index );
        }

        // This branch runs when the value was not found or the matching choice is itself UNKNOWN.
        // A working order keeps the caller's value, which may be null; any other order returns the
        // UNKNOWN default.
        if( currValue.getValue() != null &&
            StringUtils.isEqual( ((OrderTypeSpec)currValue.getValue()).getOrderType(), OrderTypeToken.UNKNOWN ) ) {
            if( workingOrder ) {
                CommonUtils2.logError( String.format( "ImpactOrderType.syncWithRange: %s is out of range %s but keep orig since working order.",
                        value, choices ) );
                currValue = value;
            } else {
                CommonUtils2.logError( String.format( "ImpactOrderType.syncWithRange: %s is out of range %s keep NULL", value, choices ) );
            }
        }

        return currValue;
    }

    @Override
    public OrderFieldViews createBinding( OrderEditorParams params ) {
        return new TextFieldEditor( Oe2EditorType.ORDER_TYPE, this, params );
    }

    @Override
    public List getVisibleChoices() {
        // Order types from the rules are kept only when their token is limit, market or stop.
        return (List)getOrderRules().getRules( true ).stream().filter( SUPPORTED_PREDICATE ).collect( Collectors.toList() );
    }

    @Override
    public LabeledInt getFieldSpec() {
        return BaseOrderEntryDataHolder.CONDITIONAL_TYPE;
    }

    @Override
    public String formatValue( Object value ) {
        return getDisplayName( (OrderParamValueHolder)value );
    }

    @Override
    public void setOptions( List choices ) {
        super.setOptions( choices );
        CommonUtils2.logDebug( "ImpactOrderType.setData:" + choices );
    }

    @Override
    public int getFocusRequesterId() {
        return R.id.hidden_focus_requester;
    }

    @Override
    public void applyOrder( OrderData order ) {
        // Options are built on demand when the rules have not supplied them yet.
        if( CommonUtils2.isCollectionEmpty( getOptions() ) ) {
            setOptions( buildHolders() );
        }

        final Object orderType = order.getPortfolioRules();
        if( orderType instanceof OrderTypeSpec ) {
            setValue( toRangeHolder( new OrderParamValueHolder( (OrderTypeSpec)orderType ) ) );
        } else if( orderType instanceof OrderTypeToken ) {
            final OrderTypeToken token = ((OrderTypeToken)orderType);
            // An empty token gives a holder with a null spec, which goes through range sync in the
            // same way as a spec.
            final OrderTypeSpec value = !OrderTypeToken.isEmptyToken( token ) ? new OrderTypeSpec( (token).getCode() ) : null;
            setValue( toRangeHolder( new OrderParamValueHolder( value ) ) );
        } else {
            // Any other non-empty value is matched by its text against the options; a null or
            // empty value gives a null holder.
            setValue( orderType != null && !StringUtils.isEmpty( orderType.toString() )
                    ? parseValue( orderType.toString() )
                    : new OrderParamValueHolder( null ) );
        }
    }

    public final List buildHolders() {
        final List res = new ArrayList();
        for( OrderTypeSpec spec : (List<OrderTypeSpec>)getVisibleChoices() ) {
            res.add( new OrderParamValueHolder( spec ) );
        }
        return res;
    }

    @Override
    public OrderParamValueHolder parseValue( String orderType ) {
        // The first option whose token code or label matches the text under StringUtils.isSameText
        // wins. The cast assumes that every option holds an OrderTypeSpec.
        for( OrderParamValueHolder item : (List<OrderParamValueHolder>)getOptions() ) {
            final OrderTypeToken token = ((OrderTypeSpec)item.getValue()).getOrderType();
            if( StringUtils.isSameText( token.getCode(), orderType ) || StringUtils.isSameText( token.getLabel(), orderType ) ) {
                return item;
            }
        }
        // With no match, a fresh UNKNOWN spec is returned.
        return new OrderParamValueHolder( new OrderTypeSpec( OrderTypeToken.UNKNOWN.getCode() ) );
    }

    public String getDisplayName( OrderParamValueHolder orderType ) {
        // The holder must not be null; a holder with a null spec shows as an empty string.
        final OrderTypeSpec value = (OrderTypeSpec)orderType.getValue();
        return value != null ? value.getOrderType().getLabel() : "";
    }

    public boolean isSupported( OrderParamValueHolder orderType ) {
        final OrderTypeSpec value = orderType != null ? (OrderTypeSpec)orderType.getValue() : null;
        // Applies the same token check as isSupportedType, and also accepts a null holder.
        return value != null && SUPPORTED_TOKENS.contains( value.getOrderType() );
    }

    public void setValueAndDisplay( final OrderParamValueHolder holder ) {
        // The value is synced to the options before it is stored. The base applyValue is called
        // directly because this class's override routes back here.
        final OrderParamValueHolder valueToSet = toRangeHolder( holder );
        super.applyValue( valueToSet );

        final OrderTypeSpec value = valueToSet != null ? (OrderTypeSpec)valueToSet.getValue() : null;

        final OrderFieldHolder binding = getBinding();
        if( binding != null ) {
            binding.setText( value != null ? value.getOrderType().getLabel() : "" );
        }
    }

    public OrderParamValueHolder toRangeHolder( final OrderParamValueHolder holder ) {
        return ImpactOrderType.syncWithRange( holder, getOptions(), getHost().isWorkingOrder() );
    }

    @Override
    public void onUpdate() {
        // The field becomes read-only whenever the host is not editable.
        setReadOnly( !getHost().isEditable() );
    }

    @Override
    public boolean isValidValue( Object value ) {
        return isSupported( (OrderParamValueHolder)value );
    }

    @Override
    public void setOrderRules( OrderRulesResponse orderRules ) {
        super.setOrderRules( orderRules );
        setOptions( buildHolders() );
    }

    @Override
    public void applyValue( Object value ) {
        setValueAndDisplay( (OrderParamValueHolder)value );
    }
}
