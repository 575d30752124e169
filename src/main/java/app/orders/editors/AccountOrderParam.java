/*
 * Binds an account-choice field whose options are the shared allocations from the order rules,
 * each wrapped in a value holder. The constructor subscribes an account listener that reruns
 * onUpdate on changes, and onDestroy unsubscribes it, so each instance must be destroyed to
 * release that subscription. The field is visible only while the global allocation holder is
 * non-empty. setDefaultAccount picks the starting account, and applyValue goes through
 * setAccountHolder to update the text.
 */
package app.orders.editors;

import account.Account;
import account.AccountListener;
import account.AllocationDataHolder;

import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.activity.orders.OrderSubscriptionLogic;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.util.BaseUIUtil;

import app.logging.StringUtils;
import app.orders.ui.OrderEntryFieldBinder;
import app.orders.ui.OrderEntryHost;
import app.orders.ui.OrderFieldHolder;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import orders.OrderData;
import orders.OrderRulesResponse;

import utils.CommonUtils2;

/**
 * Internal representation of account selection field.
 */
public class AccountOrderParam extends OrderEntryFieldBinder {

    /**
     * When the account changes, onUpdate runs again so the field's visibility follows the
     * allocation holder.
     */
    public final AccountListener accountSubscription = new AccountListener( "ImpactOrderParamAccount" ) {
        @Override
        public void onChanged() {
            AccountOrderParam.this.onUpdate();
        }
    };

    public AccountOrderParam(OrderEntryHost host, OrderEditorParams params) {
        super( host, params );
        // Subscribes before choosing the default, and forces the default so that a default is
        // resolved at construction.
        accountSubscription.subscribe();
        setDefaultAccount( true );
    }

    @Override
    public OrderFieldViews createBinding( OrderEditorParams params ) {
        return new TextFieldEditor( Oe2EditorType.ACCOUNT, this, params );
    }

    @Override
    public String formatValue( Object value ) {
        return getAccountDisplay( (OrderParamValueHolder)value );
    }

    @Override
    public void applyOrder( OrderData order ) {
        final Object acct = order.getAllocationName();
        // The allocation name may already be an Account; any other value is looked up by its
        // string form. If no account is found, the current value is left unchanged.
        final Account choice = (acct instanceof Account ) ? (Account)acct : AllocationDataHolder.findAccount( StringUtils.asString( acct ) );
        if( choice != null ) {
            setValue( new OrderParamValueHolder( choice ) );
        }
    }

    public String getAccountDisplay( OrderParamValueHolder input ) {
        Account param = input != null ? (Account)input.getValue() : null;
        // An empty string is returned when the holder or its account is missing.
        return param != null ? param.getDisplayName() : "";
    }

    /**
     * Display default account if not set.
     */
    public void setDefaultAccount( boolean forceDefault ) {
        final OrderParamValueHolder holder = (OrderParamValueHolder)getRawValue();
        final Account orderAccount = holder != null ? (Account)holder.getValue() : null;
        final Control control = Control.getInstance();
        // An account already held by the field takes priority over the globally selected account.
        Account defaultAccount = orderAccount != null ? orderAccount : control.getSelectedAccount();

        // Resolution runs only when allocations exist; otherwise the candidate is stored as is,
        // even if it is null.
        if( !Control.getInstance().getAllocationHolder().isEmpty() ) {
            OrderRulesResponse orderRules = getOrderRules();

            // Resolution runs when there is no candidate or when it is forced, and uses the host's
            // required, fixed and label settings. Otherwise the candidate is kept.
            Account account = defaultAccount == null || forceDefault
                    ? OrderUtils.resolveAccount( defaultAccount, orderRules, getHost().isAccountRequired(),
                    getHost().isAccountFixed(), getHost().getAccountLabel() )
                    : defaultAccount;

            // Logs a warning when resolution replaced the candidate account.
            if( !StringUtils.isEqual( defaultAccount, account ) ) {
                CommonUtils2.logWarning( String.format( "ImpactOrderParamAccount.postInit: ignoring default account %s since is out of range, " +
                        "selecting %s", defaultAccount, account ) );
            }

            // Marks the field changed when the host asks for a default selection.
            if( getHost().shouldSelectDefault() ) {
                setChanged( true );
            }

            defaultAccount = account;
        }
        setValue( new OrderParamValueHolder( defaultAccount ) );
    }

    public void setAccountHolder(final OrderParamValueHolder value) {
        // Calls the base applyValue directly, because this class's applyValue routes back here.
        super.applyValue( value );
        final Account account = value != null ? (Account)value.getValue() : null;
        final OrderFieldHolder binding = getBinding();
        if( binding != null ) {
            // The field text uses getDisplayText, while formatValue uses getDisplayName.
            binding.setText( account != null ? account.getDisplayText() : "" );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        accountSubscription.unsubscribe();
    }

    @Override
    public void onUpdate() {
        final OrderFieldHolder binding = getBinding();
        final boolean isVisible = !Control.getInstance().getAllocationHolder().isEmpty();
        // A spinner binding toggles only its root view; otherwise every view of the field is shown
        // or hidden.
        if( binding != null && binding.hasSpinner() ) {
            binding.setRootVisible( isVisible );
        } else {
            BaseUIUtil.setVisibleOrGoneAll( isVisible, getAllViews() );
        }
    }

    @Override
    public void setOrderRules( OrderRulesResponse orderRules ) {
        super.setOrderRules( orderRules );

        // The raw list is cast so that each element is treated as an Account.
        final List allocations = OrderSubscriptionLogic.getSharedAllocations( orderRules );
        final List<OrderParamValueHolder> res3 = new ArrayList<>();
        for( Account account : (List<Account>)allocations ) {
            res3.add( new OrderParamValueHolder( account ) );
        }
        setOptions( res3 );
    }

    @Override
    public void applyValue( Object value ) {
        setAccountHolder( (OrderParamValueHolder)value );
    }
}
