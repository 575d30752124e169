/*
 * A themed switch preference whose switch view is shown disabled on every bind, while the title
 * and summary keep the parent's styling.
 */
package atws.shared.activity.config

import app.resources.ViewIds

import android.content.Context
import android.util.AttributeSet

import androidx.preference.PreferenceViewHolder

class SSLSwitchPreference : TwsSwitchPreference {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // This runs after super because the parent binding sets the enabled state of the row's
        // views.
        holder.findViewById(ViewIds.switchWidget).isEnabled = false
    }
}
