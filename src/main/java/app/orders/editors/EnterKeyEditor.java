/*
 * Field holder base that submits the order through the host when Enter is released in its edit
 * view. It moves focus to the edit view when the field gains focus, and uses high precision when
 * the host's order rules need it.
 */
package app.orders.editors;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.OrderParamItemQty;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import app.orders.ui.OrderEntryFieldBinder;
import app.orders.ui.OrderFieldHolder;

public abstract class EnterKeyEditor extends OrderFieldHolder {

    public EnterKeyEditor( Oe2EditorType editorType, OrderEntryFieldBinder owner, OrderEditorParams params ) {
        super( editorType, owner, params );
    }

    @Override
    public boolean isHighPrecision() {
        return OrderParamItemQty.needsHighPrecision( getHost().getOrderRules() );
    }

    @Override
    public void onFocusGained() {
        getEditView().requestFocus();
    }

    public final boolean onEnterKey( View view, int keyCode, KeyEvent event ) {
        // Only the key-up of Enter is consumed; any other key returns false so that normal
        // handling continues.
        if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER ) {
            getHost().submitOrder();
            return true;
        }
        return false;
    }

    @Override
    public void initHelper() {
        super.initHelper();
        final View view = getEditView();
        if( view != null ) {
            // The listener is attached after the base setup, and only when an edit view exists.
            view.setOnKeyListener( this::onEnterKey );
        }
    }
}
