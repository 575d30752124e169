/*
 * A list preference that, when bound, writes currentValue into the row's current_value text view.
 */
package atws.impact.setting

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder
import atws.app.R

class ImpactColorListPreference(context: Context, attrs: AttributeSet?) :
        ListPreference(context, attrs) {

    var currentValue: String? = null

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // With currentValue null, the text view keeps whatever the layout or an earlier bind left
        // there.
        if (currentValue != null) {
            (holder.findViewById(R.id.current_value) as TextView).text = currentValue
        }
    }
}
