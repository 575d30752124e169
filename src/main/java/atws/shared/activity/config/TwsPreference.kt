/*
 * A themed base preference that carries an optional value string driving a badge. On bind it
 * colors and wraps the title, colors the summary, and shows the badge view only when BadgeUtils
 * approves the value. Clicking a row with a non-empty value marks it viewed through the auth
 * provider, then calls notifyChanged so the row rebinds and the badge check runs again. Both
 * constructors install the widget layout that holds the badge.
 */
package atws.shared.activity.config

import badges.BadgeUtils
import app.logging.StringUtils
import app.nav.AppFacade
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ViewIds
import atws.shared.util.BaseUIUtil

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

open class TwsPreference : Preference {

    /**
     * Key passed to the badge check and to markViewed; when null or empty, clicks mark nothing.
     */
    @JvmField
    var value: String? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        widgetLayoutResource = LayoutIds.preferenceWidget
    }

    constructor(context: Context) : super(context, null) {
        widgetLayoutResource = LayoutIds.preferenceWidget
    }

    /**
     * Does not call notifyChanged, so a displayed row picks up the new value only on its next
     * bind.
     */
    fun setValue(value: String?) {
        this.value = value
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        with(holder.findViewById(android.R.id.title) as TextView) {
            setTextColor(BaseUIUtil.getThemeColorForView(this, ColorIds.titleTextColor))
            isSingleLine = false
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 3
        }
        with(holder.findViewById(android.R.id.summary) as TextView) {
            setTextColor(BaseUIUtil.getThemeColorForView(this, ColorIds.summaryTextColor))
        }
        // The badge view comes from the widget layout set in the constructors.
        holder.findViewById(ViewIds.badge).apply {
            visibility = if (BadgeUtils.shouldShowBadge(value)) View.VISIBLE else View.GONE
        }
    }

    override fun onClick() {
        super.onClick()
        if (StringUtils.isNotEmpty(value)) {
            // markViewed runs before notifyChanged, so the rebind that follows re-evaluates the
            // badge.
            AppFacade.getTradingIntents().authProvider.markViewed(value)
            notifyChanged()
        }
    }
}
