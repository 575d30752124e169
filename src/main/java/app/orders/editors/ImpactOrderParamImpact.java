/*
 * Shows a rules order's impact definition in an order-entry row. The order's limit amount is
 * looked up in OrderStatusColors to get a string resource id. When an id comes back, the
 * description view shows that string. Outside HSBC builds the string is prefixed with a small
 * circle drawable, tinted by parsing the same limit amount as a colour. In HSBC builds the plain
 * string is set and the info icon is hidden. The row is read-only when the host form is read-only
 * and the order has such a definition.
 */
package app.orders.editors;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import atws.app.R;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.util.BaseUIUtil;

import control.AppType;

import app.orders.status.OrderStatusColors;
import app.orders.ui.OrderEntryFieldBinder;
import app.orders.ui.OrderEntryHost;

import orders.OrderData;

import resources.StringResources;

public class ImpactOrderParamImpact extends OrderEntryFieldBinder {

    public ImpactOrderParamImpact(OrderEntryHost orderEntryHost, OrderEditorParams params) {
        super(orderEntryHost, params);
    }

    /**
     * Returns null for a null order, for a null limit amount, or when getDefinitionResId has no
     * entry. Callers treat null as "no impact definition".
     */
    public static Integer getImpactLogoResId(OrderData.RulesOrderData order) {
        if (order != null) {
            final Object impact = order.getLimitAmount();
            if (impact != null) {
                return OrderStatusColors.INSTANCE.getDefinitionResId(impact.toString());
            }
        }
        return null;
    }

    /**
     * defBase is passed to Color.parseColor, so it must be a colour string that parser accepts,
     * otherwise an IllegalArgumentException is thrown.
     */
    public static void setImpactText(final String defBase, final int resId, final TextView text) {
        if (text == null) return;
        if (!AppType.hsbc()) {
            final Drawable image = AppCompatResources.getDrawable(text.getContext(), R.drawable.impact_circle_shape);
            DrawableCompat.setTintList(image, ColorStateList.valueOf(Color.parseColor(defBase)));
            final int dimensionPx = StringResources.getDimensionPx(R.dimen.impact_logo_mini_image_size);
            // ImageSpan draws the drawable at its bounds, so the size must be set before the span
            // is built.
            image.setBounds(0, 0, dimensionPx, dimensionPx);
            final ImageSpan imageSpan = new ImageSpan(image, DynamicDrawableSpan.ALIGN_BASELINE);
            // The text starts with two spaces. The image span covers only the first character (0
            // to 1), which leaves one space between the dot and the definition text.
            final SpannableString ss = new SpannableString("  " + StringResources.getStringById(resId));
            ss.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // The spanned text is wrapped for bidirectional display so the dot stays next to the
            // text in right-to-left locales.
            text.setText(BaseUIUtil.wrapWithBidi(ss));
        } else {
            text.setText(resId);
        }
    }

    @Override
    public OrderStatusItem getBinding() {
        return (OrderStatusItem) super.getBinding();
    }

    @Override
    public OrderFieldViews createBinding(OrderEditorParams params) {
        return new OrderStatusItem(this, params);
    }

    @Override
    public void applyOrder(OrderData order) {
        BaseUIUtil.setVisibleOrGone(getBinding().getInfoIconView(), !AppType.hsbc());
        if (order instanceof OrderData.RulesOrderData) {
            final Integer id = getImpactLogoResId((OrderData.RulesOrderData) order);
            if (id != null) {
                // getLimitAmount is non-null here because getImpactLogoResId only returns an id
                // when it was non-null.
                setImpactText(order.getLimitAmount().toString(), id, getBinding().getDescriptionView());
            }
        }
    }

    @Override
    public void updateEditable() {
        // Read-only needs both conditions, so an editable form keeps the row editable even when a
        // definition exists.
        setReadOnly(
                getHost().isReadOnlyForm()
                        && getImpactLogoResId(getHost().getRulesOrderData()) != null
        );
    }


}
