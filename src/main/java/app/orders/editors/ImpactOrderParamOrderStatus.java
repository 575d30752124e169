/*
 * Fills the order-status row for rules orders. The icon and title views are looked up by id under
 * the binding's root view, and either may be missing. In HSBC builds the order's preview symbol is
 * read as a status code: OrderStatus.fromCode supplies both the icon resource and the display
 * name. Otherwise the preview text becomes the title and the icon is hidden. Orders of other types
 * leave the row untouched, and the row is read-only exactly when the host form is.
 */
package app.orders.editors;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.orders.OrderStatus;
import atws.shared.util.BaseUIUtil;

import app.orders.ui.OrderEntryFieldBinder;
import app.orders.ui.OrderEntryHost;

import control.AppType;

import orders.OrderData;

public final class ImpactOrderParamOrderStatus extends OrderEntryFieldBinder {

    public ImpactOrderParamOrderStatus(OrderEntryHost orderEntryHost, OrderEditorParams params) {
        super(orderEntryHost, params);
    }

    @Override
    public void applyOrder(OrderData order) {
        if (order instanceof OrderData.RulesOrderData) {
            // The icon and the title are both looked up under the same binding's root view.
            final OrderFieldViews iconBinding = getBinding();
            final View iconRoot = iconBinding != null ? iconBinding.getRootView() : null;
            final ImageView icon = iconRoot != null
                    ? (ImageView) iconRoot.findViewById(R.id.order_status_icon)
                    : null;
            final OrderFieldViews titleBinding = getBinding();
            final View titleRoot = titleBinding != null ? titleBinding.getRootView() : null;
            final TextView title = titleRoot != null
                    ? (TextView) titleRoot.findViewById(R.id.order_status_title)
                    : null;
            if (AppType.hsbc()) {
                final Object status = ((OrderData.RulesOrderData) order).getPreviewSymbol();
                if (status != null) {
                    // The code is the string form of the preview symbol. Nothing is set when the
                    // symbol is null.
                    final OrderStatus orderStatus = OrderStatus.Companion.fromCode(status.toString());
                    if (icon != null)
                        icon.setImageResource(orderStatus.getHsbcIconResId());
                    if (title != null)
                        title.setText(orderStatus.getDisplayName());
                }
            } else {
                final Object previewText = ((OrderData.RulesOrderData) order).getPreviewText();
                if (previewText != null) {
                    if (title != null)
                        title.setText(previewText.toString());
                    // The icon is hidden only when preview text exists; without preview text its
                    // visibility is left as it was.
                    BaseUIUtil.setVisibleOrGone(icon, false);
                }
            }
        }
    }

    @Override
    public void updateEditable() {
        // Unlike the impact row, read-only here depends on the form state alone.
        setReadOnly(getHost().isReadOnlyForm());
    }


}
