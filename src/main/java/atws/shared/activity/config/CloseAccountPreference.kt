/*
 * Binds a preference row whose title uses the close-account theme color. The title wraps to at
 * most three lines and ends with an ellipsis when longer.
 */
package atws.shared.activity.config

import app.resources.ColorIds
import atws.shared.util.BaseUIUtil

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

class CloseAccountPreference : Preference {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The cast has no null check, so the bound layout must contain a TextView with the
        // framework title id, or binding throws.
        with(holder.findViewById(android.R.id.title) as TextView) {
            setTextColor(BaseUIUtil.getThemeColorForView(this, ColorIds.closeAccountTitleColor))
            // Single-line mode is turned off first so the three-line limit below can take effect.
            isSingleLine = false
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 3
        }
    }
}
