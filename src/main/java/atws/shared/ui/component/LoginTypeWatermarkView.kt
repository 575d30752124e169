package atws.shared.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import atws.app.R
import atws.shared.persistent.ConfigStorage
import control.Control

/**
 * Banner that names the login type when it is not a plain live login: in paper (simulated) trading
 * it shows the simulated trading watermark. It hides itself otherwise, or when the user turned
 * watermarks off.
 */
class LoginTypeWatermarkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    private var watermarkText: String? = null

    init {
        gravity = Gravity.CENTER
        refresh()
        visibility = if (isWatermarkVisible()) View.VISIBLE else View.GONE
    }

    /**
     * Replaces the text of the watermark; refresh() then shows it.
     */
    fun setWatermarkText(text: String?) {
        watermarkText = text
        refresh()
    }

    /**
     * Shows the watermark text for the current login type.
     */
    fun refresh() {
        text = watermarkText ?: context.getString(R.string.SIMULATED_TRADING_WATERMARK)
    }

    companion object {
        /**
         * True while logged in to paper trading with watermarks on.
         */
        @JvmStatic
        fun isWatermarkVisible(): Boolean = Control.isPaperMode() && !ConfigStorage.instance.isWatermarkHidden()

        @JvmStatic
        fun isVisible(): Boolean = isWatermarkVisible()
    }
}
