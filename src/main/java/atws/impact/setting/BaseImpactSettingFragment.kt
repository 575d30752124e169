/*
 * Base for the settings screens. It makes the preference list allow dividers around every
 * non-group row and creates an AppConfigLogic in onCreatePreferences. It points preference storage
 * at ConfigStorage's file and maps dialog ids to dialogs held by that logic object. Subclasses
 * must call super.onCreatePreferences before touching m_logic.
 */
package atws.impact.setting

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView
import atws.activity.config.BaseCommonSettingFragment
import atws.shared.persistent.ConfigStorage
import app.settings.AppConfigLogic as AccountRelatedData

abstract class BaseImpactSettingFragment : BaseCommonSettingFragment() {
    /**
     * Set in onCreatePreferences; reading it earlier throws because it is lateinit.
     */
    lateinit var m_logic: AccountRelatedData
    public override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<*> {
        return SettingAdapter(preferenceScreen)
    }

    class SettingAdapter(screen: PreferenceScreen) : PreferenceGroupAdapter(screen) {
        override fun onBindViewHolder(holder: PreferenceViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            // Group rows keep the framework's divider choice; every other row allows a divider
            // above and below.
            if (getItem(position) !is PreferenceGroup) {
                holder.isDividerAllowedAbove = true
                holder.isDividerAllowedBelow = true
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        m_logic = AccountRelatedData(this)
        // The switches keep their values where the app reads them: in ConfigStorage's file.
        preferenceManager.sharedPreferencesName = ConfigStorage.instance.name
    }

    override fun createDialog(id: Int, dialogCreateOptions: Bundle?, activity: Activity): Dialog? {
        when (id) {
            129 -> return m_logic.createAppDialog(activity)
            132 -> return m_logic.createInfoDialog(activity)
            41 -> return m_logic.primaryDialog
            42 -> return m_logic.secondaryDialog
            43 -> return m_logic.confirmDialog
        }
        // Ids not handled above yield null.
        return null
    }
}
