/*
 * Applies theme colors to a list preference row's title and summary each time it binds. The title
 * can wrap to three lines with a trailing ellipsis.
 */
package atws.shared.activity.config

import app.resources.ColorIds
import atws.shared.util.BaseUIUtil

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder

/**
 * A TWS themed [ListPreference].
 */
class TwsListPreference : ListPreference {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context, null)

    /**
     * Styling is reapplied on every bind because a reused row view may still carry settings from
     * another preference.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The layout must provide the framework title TextView; a missing view makes this cast
        // throw.
        with(holder.findViewById(android.R.id.title) as TextView) {
            setTextColor(BaseUIUtil.getThemeColorForView(this, ColorIds.titleTextColor))
            isSingleLine = false
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 3
        }
        with(holder.findViewById(android.R.id.summary) as TextView) {
            setTextColor(BaseUIUtil.getThemeColorForView(this, ColorIds.summaryTextColor))
        }
    }
}
