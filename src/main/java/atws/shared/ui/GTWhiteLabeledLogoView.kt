/*
 * Shows the app name, after token replacement, as text. Unless the hideIcon attribute is set, the
 * default notification icon is drawn on the left. The icon's size follows the text size, and
 * setIconTint recolors that same left drawable.
 */
package atws.shared.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import atws.shared.util.NotificationIconIds
import app.resources.DimenRes
import app.resources.StyleableAttrs
import app.strings.LocalizedStrings

class GTWhiteLabeledLogoView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet?) {
        val hideIcon = context
            .obtainStyledAttributes(attrs, StyleableAttrs.whiteLabeledLogoView)
            .run {
                // The typed array is recycled in finally, so it is released even if reading the
                // attribute throws.
                try {
                    getBoolean(StyleableAttrs.whiteLabeledLogoViewHideIcon, false)
                } finally {
                    recycle()
                }
            }
        text = LocalizedStrings.applyTokenReplacements("\${mobileTws}")
        if (!hideIcon) {
            val iconDimen =
                resources.getDimensionPixelSize(DimenRes.logoIconPadding)
            val icon =
                AppCompatResources
                    .getDrawable(context, NotificationIconIds.getDefaultIconId())!!.also {
                        // Example: 40px text with 8px padding gives 48x48 bounds. The same padding
                        // also sets the gap between icon and text.
                        val iconSize = textSize.toInt() + iconDimen
                        it.setBounds(0, 0, iconSize, iconSize)
                    }

            setCompoundDrawables(icon, null, null, null)
            compoundDrawablePadding = iconDimen
        }
    }

    fun setIconTint(color: Int) {
        // Index 0 is the left drawable. When the icon was hidden it is null, and nothing happens.
        compoundDrawables
            .firstOrNull()
            ?.also {
                it.setTint(ContextCompat.getColor(context, color))
            }?.also {
                setCompoundDrawables(it, null, null, null)
            }
    }
}
