/*
 * Shows a text field beside its privacy icon only when the text is a non-zero number, and hides
 * both views otherwise.
 */
package app.quoteinfo.ui

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import atws.shared.ui.component.PrivacyDisplayMode
import atws.shared.util.BaseUIUtil
import portfolio.PositionUtils

class PrivacyTextField(container : View, @IdRes iconResId: Int, @IdRes textViewResId: Int, privacyDisplayMode: PrivacyDisplayMode) : PrivacyFieldBase(container, iconResId, privacyDisplayMode) {
    private val textView2 = container.findViewById<TextView?>(textViewResId)

    /**
     * A null text becomes the string "null" here. Visibility is changed only when it differs, and
     * hidden text is not passed on, so the views keep their previous text.
     */
    override fun setText(text: CharSequence?) {
        val isVisible = PositionUtils.isNonZeroNumber(text.toString())
        if ((textView2?.visibility == View.VISIBLE) != isVisible) BaseUIUtil.setVisibleOrGone(textView2, isVisible)
        val view = textView
        if ((view?.visibility == View.VISIBLE) != isVisible) BaseUIUtil.setVisibleOrGone(view, isVisible)

        if (isVisible) super.setText(text)
    }

    /**
     * A non-positive id clears the second text view instead of being looked up.
     */
    fun setTextResId(@StringRes strResId: Int) {
        textView2?.apply {
            when {
                strResId > 0 -> setText(strResId)
                else -> setText("")
            }
        }
    }
}
