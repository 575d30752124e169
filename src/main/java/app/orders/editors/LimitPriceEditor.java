/*
 * Field holder for the limit price that moves focus to its edit view whenever the field gains
 * focus.
 */
package app.orders.editors;

import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import app.orders.ui.OrderEntryFieldBinder;
import app.orders.ui.OrderFieldHolder;

public class LimitPriceEditor extends OrderFieldHolder {

    public LimitPriceEditor( Oe2EditorType editorType, OrderEntryFieldBinder owner, OrderEditorParams params ) {
        super( editorType, owner, params );
    }

    @Override
    public void onFocusGained() {
        getEditView().requestFocus();
    }
}
