/*
 * Holds the order status details row and finds its description text and info icon in the
 * container. Unless the app type check in the init block matches, tapping the icon opens the order
 * status description screen with a transparent flag. After each layout, the icon's touch area is
 * also enlarged by a dimension resource and handed to its parent as a touch delegate.
 */
package app.orders.editors

import android.content.Intent
import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.orders.ui.OrderEntryFieldBinder
import app.orders.ui.OrderFieldHolder
import atws.app.R
import atws.impact.orders.orderstatus.ImpactOrderStatusDescriptionActivity
import atws.shared.activity.orders.OrderEditorParams
import atws.shared.activity.orders.oe2.Oe2EditorType
import control.AppType

class OrderStatusItem(orderParamItem: OrderEntryFieldBinder, params: OrderEditorParams) : OrderFieldHolder(Oe2EditorType.ORDER_STATUS_DETAILS, orderParamItem, params) {

    val descriptionView: TextView? = container().findViewById(R.id.order_status_description)
    val infoIconView: ImageView? = container().findViewById(R.id.order_status_info_icon)

    init {
        if (!AppType.hsbc()) {
            infoIconView?.setOnClickListener { view ->
                val intent = Intent(view.context, ImpactOrderStatusDescriptionActivity::class.java)
                // The extra asks the opened screen to show as transparent over the order entry.
                intent.putExtra("atws.activity.transparent", true)
                view.context.startActivity(intent)
            }
            infoIconView?.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                // Widens the icon's touch area inside its parent
                val rect = Rect()
                // The hit rect is in the parent's coordinates, which is what the parent's
                // TouchDelegate expects.
                v.getHitRect(rect)
                val parent = v.parent as View
                // The value is negated because a negative inset grows the rectangle: with an
                // extension of 8 px, a hit rect of (10, 10, 50, 50) becomes (2, 2, 58, 58).
                val sizeExtension = v.resources.getDimensionPixelSize(R.dimen.impact_logo_touch_extension) * -1
                rect.inset(sizeExtension, sizeExtension)
                // This runs on every layout change, so the delegate follows the icon's current
                // bounds. It replaces any delegate the parent already had.
                parent.touchDelegate = TouchDelegate(rect, v)
            }
        }
    }
}
