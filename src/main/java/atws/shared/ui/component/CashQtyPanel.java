/*
 * Adds a quantity mode control and a position helper to a price wheel panel. In cash-multiplier
 * mode, two toggles switch between a single-unit quantity and a cash amount and notify a
 * QtyEditorListener; otherwise a label names the current mode. CashQtyHolder keeps a pending
 * position value and posts a runnable. The runnable shows a button with that position, and a clear
 * button when the order side does not match it. setQuantity stores the value, and createLinkButton
 * pushes the stored value when it builds the popup, so these two calls can come in either order.
 */
package atws.shared.ui.component;

import app.logging.StringUtils;

import app.nav.AppFacade;

import resources.StringResources;

import app.resources.StringIds;
import app.resources.ViewIds;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.activity.orders.OrderFormState;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;
import utils.NumberStrings;

public class CashQtyPanel extends PriceWheelComponent {

    public final CashQtyHolder m_holder;
    public final View m_labelHolder;
    public final View m_cashQtyInfo;
    public final TextView m_quantityView;

    public final TextView m_singleQty;
    public final TextView m_cashQty;

    public String m_currencySymbol;
    public QtyEditorListener m_listener;

    public String m_strQuantity;
    public boolean m_isCash;

    public QtyPopup m_popup;

    /**
     * All mode widgets start hidden, and bind decides which of them become visible.
     */
    public CashQtyPanel( ViewGroup container )
    {
        super( container );
        View v1 = container.findViewById( ViewIds.position_button );
        View v2 = container.findViewById( ViewIds.clear_button );
        m_holder = new CashQtyHolder(v1, v2);

        m_quantityView = (TextView) container.findViewById( ViewIds.quantity_label );
        m_quantityView.setVisibility( View.GONE );
        m_labelHolder = container.findViewById( ViewIds.qty_mode_holder );
        m_labelHolder.setVisibility( View.GONE );
        m_cashQtyInfo = container.findViewById( ViewIds.cash_qty_info );
        m_cashQtyInfo.setVisibility( View.GONE );
        m_singleQty = (TextView) container.findViewById( ViewIds.single_qty_toggle );
        m_cashQty = (TextView) container.findViewById( ViewIds.cash_qty_toggle );
    }

    @Override public WheelScrollView createLinkButton( View.OnClickListener clickListener, String linkButtonTag )
    {
        // The stored quantity is pushed at creation, so a setQuantity that came earlier still
        // reaches the holder.
        m_popup = new QtyPopup( getRoot(), clickListener, linkButtonTag );
        m_popup.updatePopup( m_strQuantity, m_isCash );
        return m_popup;
    }

    public void setOrder( OrderFormState order )
    {
        m_holder.setOrderCallback( order );
    }

    public final class QtyPopup extends TextSelectionBar {

        public QtyPopup( ViewGroup containerView, View.OnClickListener listener, String str )
        {
            super( containerView, listener, str);
        }

        /**
         * Does not change the popup's own text; it hands the value to the panel's holder, which
         * updates the position buttons.
         */
        public void updatePopup( String strQuantity, boolean isCashQty )
        {
            if( m_holder != null )
                m_holder.setPendingValue( strQuantity, isCashQty );
        }
    }

    /**
     * Extends Handler so that visibility updates can be posted. The implicit no-argument Handler
     * constructor makes them run on the looper of the thread that built the holder.
     */
    public static class CashQtyHolder extends Handler
    {
        public final View m_left;
        public final TextView m_edit;
        public final View m_right;
        public OrderFormState m_order;
        public String m_position;
        public boolean m_isCashQty;
        public QtyEditorListener m_listener;
        /**
         * When true, the update runnable hides both buttons whatever the position value is.
         */
        public boolean m_disableUpdate = false;

        public CashQtyHolder( View left, View right )
        {
            m_left = left;
            m_right = right;
            m_edit = (TextView) left.findViewById( ViewIds.position_text );
            m_edit.setText( "" );

            left.setOnClickListener( view -> onLeftClick( view ) );
            right.setOnClickListener( view -> onRightClick( view ) );
            left.setVisibility(View.GONE);
            right.setVisibility(View.GONE);
        }

        public final void setOrderCallback( OrderFormState order )
        {
            this.m_order = order;
        }

        public final void setDisableUpdate( boolean disable )
        {
            m_disableUpdate = disable;
        }

        public final void onLeftClick( View v )
        {
            if( StringUtils.isNotEmpty( m_position ) )
            {
                try {
                    String pos = m_position;
                    // The position's sign is dropped: for example, a position that parses to -200
                    // sends 200 to the listener. A value that fails to parse is logged and the
                    // listener is not called.
                    double dPos = Math.abs(Double.valueOf(NumberStrings.normalize(pos)));
                    m_listener.onValueChanged(dPos);
                } catch (Exception e)
                {
                    CommonUtils2.logErrorWithCause(String.format("Unexpected position=%s format", m_position), e);
                }
            }
        }

        public final void onRightClick( View v )
        {
            // Fields are cleared only when an order was set, but the listener is dismissed in
            // either case.
            if( m_order != null )
                m_order.clearFields();
            m_listener.dismiss();
        }

        public static void setVisibilityIfDifferent( View v, int newVis )
        {
            if(v.getVisibility() != newVis)
                v.setVisibility( newVis );
        }

        /**
         * The left button shows the position, formatted as cash when m_isCashQty is set, only for
         * a valid cash amount while updates are enabled. The clear button also needs the order
         * side to mismatch the position. Otherwise both buttons are hidden.
         */
        public final Runnable m_updateR = new Runnable() { // visibility update
            @Override public void run()
            {
                if(!m_disableUpdate && OrderUtils.isValidCashAmount( m_position ))
                {
                    String txt = m_isCashQty ? StringResources.format( StringIds.cash_position, m_position) : m_position;
                    m_edit.setText( txt );
                    setVisibilityIfDifferent( m_left, View.VISIBLE );
                    setVisibilityIfDifferent( m_right,
                            OrderUtils.isSideMismatchedWithPosition( m_position, m_order ) ?
                                    View.VISIBLE : View.GONE );
                } else {
                    setVisibilityIfDifferent( m_left, View.GONE );
                    setVisibilityIfDifferent( m_right, View.GONE );
                }
            }
        };

        public final void setListener( QtyEditorListener listener )
        {
            m_listener = listener;
        }

        public final void setPendingValue( String newValue, boolean asCash )
        {
            m_position = newValue;
            m_isCashQty = asCash;
            // Each call queues its own run, and every run reads the latest stored value rather
            // than the value passed to that call.
            post( m_updateR );
        }
    }

    public interface QtyEditorListener
    {
        void onIncrease();
        void onDecrease();

        void onValueChanged(double newValue);
        void dismiss();
    }

    public final void onLeftClicked( boolean isCashMultiplier, View b ) {
        updateSelection( false, isCashMultiplier );
        m_listener.onDecrease();
    }

    public final void onRightClicked( boolean isCashMultiplier, View b ) {
        updateSelection( true, isCashMultiplier );
        // Choosing the cash toggle records the cash hint as shown and hides the info view.
        AppFacade.getTradingIntents().getAuthProvider().setHintShown("CASH_QTY");
        m_cashQtyInfo.setVisibility( View.GONE );
        m_listener.onIncrease();
    }

    public void updateSelection( boolean cashMode, boolean isCashMultiplier )
    {
        // Updates are disabled only for cash mode without a cash multiplier. For example,
        // updateSelection(true, false) disables them, sets the label to the cash label with the
        // currency symbol, and posts an update that hides both buttons. updateSelection(false,
        // false) enables them again and restores the quantity label.
        m_holder.setDisableUpdate( !isCashMultiplier && cashMode );
        if( isCashMultiplier )
        {

            m_singleQty.setSelected(!cashMode);
            m_cashQty.setSelected(cashMode);
        } else
        {
            String desc = cashMode ?
                    StringResources.format( StringIds.cash_qty_label, m_currencySymbol) :
                    StringResources.getString( StringIds.qty_label);
            m_quantityView.setText(desc);
            m_holder.setPendingValue( m_strQuantity, m_isCash );
        }
    }

    /**
     * The toggle and holder button paths call the listener set here, so bind must run before any
     * of those clicks.
     */
    public void bind( QtyEditorListener listener, String currencySymbol, boolean isCashMultiplier, boolean showUI)
    {
        m_currencySymbol = currencySymbol;
        m_listener = listener;
        m_holder.setListener( listener );
        // With showUI false only the toggle holder is hidden; the quantity label and the cash hint
        // keep their current visibility.
        if( showUI )
        {
            if(isCashMultiplier)
            {
                m_labelHolder.setVisibility( View.VISIBLE );
                m_singleQty.setText( StringResources.getString( StringIds.single_qty ) );
                m_cashQty.setText( m_currencySymbol );
                m_singleQty.setOnClickListener( view -> CashQtyPanel.this.onLeftClicked( isCashMultiplier, view ) );
                m_cashQty.setOnClickListener( view -> CashQtyPanel.this.onRightClicked( isCashMultiplier, view ) );
                m_quantityView.setVisibility( View.GONE );
                // The cash hint appears only in cash-multiplier mode, and only when the provider
                // says it should be shown.
                boolean showHint = AppFacade.getTradingIntents().getAuthProvider().shouldShowHint( "CASH_QTY" );
                BaseUIUtil.setVisibleOrGone( m_cashQtyInfo, showHint );
            } else
            {
                m_quantityView.setVisibility( View.VISIBLE );
                m_labelHolder.setVisibility( View.GONE );
            }
        } else
            m_labelHolder.setVisibility(View.GONE);
    }

    public void setQuantity( String qty, boolean cashQty ) {
        m_strQuantity = qty;
        m_isCash = cashQty;
        if( m_popup != null )
            m_popup.updatePopup( qty, cashQty );
    }
}
