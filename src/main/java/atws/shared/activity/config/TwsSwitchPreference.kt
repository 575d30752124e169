/*
 * A themed switch preference that can be flagged as highlighted. highlight() sets the flag and
 * asks for a rebind. Each bind then draws a tinted highlight icon at the end of the title, or
 * clears the title's compound drawables. The title and summary take theme colors, and the title
 * wraps to three lines with an ellipsis.
 */
package atws.shared.activity.config

import resources.StringResources
import app.resources.ColorIds
import app.resources.DimenRes
import app.resources.ResourceIds
import atws.shared.util.BaseUIUtil

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat

/**
 * Supports draw highlighted.
 * Allows tints based on theming.
 */
open class TwsSwitchPreference : SwitchPreferenceCompat {

    /**
     * Inside this class the flag is only ever set to true, by highlight().
     */
    @JvmField
    var highlighted = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context, null)

    fun highlight() {
        // The guard skips a needless rebind when the row is already highlighted.
        if (!highlighted) {
            highlighted = true
            notifyChanged()
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        with(holder.findViewById(android.R.id.title) as TextView) {
            setTextColor(BaseUIUtil.getThemeColorForView(this, ColorIds.titleTextColor))
            isSingleLine = false
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 3
            if (highlighted) {
                // If the drawable cannot be loaded, nothing is set and the title keeps its current
                // drawables.
                AppCompatResources.getDrawable(context, ResourceIds.highlightIcon)?.let {
                    it.setTint(BaseUIUtil.getThemeColor(context, ColorIds.highlightTint))
                    // The padding is set only together with the icon, spacing it from the title
                    // text.
                    compoundDrawablePadding = StringResources.getDimensionPixels(DimenRes.highlightIconPadding)
                    setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, it, null)
                }
            } else {
                // Cleared explicitly because a reused row view may still hold the icon from an
                // earlier highlighted bind.
                setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
            }
        }
        with(holder.findViewById(android.R.id.summary) as TextView) {
            setTextColor(BaseUIUtil.getThemeColorForView(this, ColorIds.summaryTextColor))
        }
    }
}
