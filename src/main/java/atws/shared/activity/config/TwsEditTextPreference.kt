/*
 * An edit-text preference styled like the other themed rows. Its title and summary take theme
 * colors, and the title wraps to at most three lines before ending with an ellipsis.
 */
package atws.shared.activity.config

import app.resources.ColorIds
import atws.shared.util.BaseUIUtil

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

import androidx.preference.EditTextPreference
import androidx.preference.PreferenceViewHolder

class TwsEditTextPreference : EditTextPreference {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Both lookups cast without a null check, so the layout must contain the framework title
        // and summary TextViews.
        with(holder.findViewById(android.R.id.title) as TextView) {
            setTextColor(BaseUIUtil.getThemeColorForView(this, ColorIds.titleTextColor))
            // Cleared so the three-line limit below applies instead of a single line.
            isSingleLine = false
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 3
        }
        with(holder.findViewById(android.R.id.summary) as TextView) {
            setTextColor(BaseUIUtil.getThemeColorForView(this, ColorIds.summaryTextColor))
        }
    }
}
