/*
 * A text parameter item that shows the order side. It is shown only when the data holder is
 * previewable, and it can be filled from a record's side with that side's display name and colour.
 * Values set through setValue or setText4 are stored by the base class and also written to the
 * text view.
 */
package atws.shared.activity.orders

import android.app.Activity
import android.view.View
import atws.shared.control.AEventSide
import atws.shared.util.BaseUIUtil
import control.Record
import resources.StringResources

class OrderSideTextView(
    val holder: OrderEntryDataHolder,
    ctx: Activity,
    view: View,
    index: Int,
) : OrderParamItemText(ctx, view, index) {

    init {
        // Visibility is decided once at construction. Later changes to isPreviewable do not affect
        // it.
        BaseUIUtil.setVisibleOrGone(view, holder.isPreviewable)
    }

    /**
     * The argument is ignored, and the stored raw value is shown again. When that value is null,
     * the current text stays.
     */
    override fun applyRecord(value: Any?) {
        val v = getRawValue()
        if (v != null) {
            textView.text = v
        }
    }

    fun setText4(value: String?) {
        super.setValue(value)
        if (value != null) {
            textView.text = value
        }
    }

    /**
     * A null record or an unknown side changes neither the text nor the colour.
     */
    fun updateFromRecord(record: Record?) {
        val side = AEventSide.fromSide(record?.side)
        if (side != null) {
            setText4(StringResources.getString(side.displayName))
            textView.setTextColor(side.color(textView.context))
        }
    }

    /**
     * The cast throws ClassCastException for a non-null value that is not a String.
     */
    override fun setValue(v: Any?) {
        setText4(v as String?)
    }
}
