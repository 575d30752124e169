/*
 * Shows the advanced settings screen. It loads the advanced preference XML and makes the
 * EXTENDED_LOG switch flush all logs whenever it changes. It fills the layout with server build,
 * last farm, disclaimer and app version text. It also turns the upload diagnostics row into an
 * accessible button whose taps are handled by Uploader.
 */
package atws.impact.setting

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.Preference.OnPreferenceChangeListener
import androidx.preference.SwitchPreferenceCompat
import atws.app.R
import atws.shared.log.Uploader
import atws.shared.persistent.ConfigStorage
import atws.shared.util.AccessibilityHelper
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil
import resources.AndroidResources
import resources.StringResources
import utils.LogThreadManager

class ImpactAdvancedSettingFragment : BaseImpactSettingFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        // super runs first, so m_logic exists and preferences are stored in ConfigStorage's file
        // before the XML adds its entries.
        addPreferencesFromResource(R.xml.impact_setting_advanced)
        val extendedLogPreference: SwitchPreferenceCompat? = findPreference<SwitchPreferenceCompat>("EXTENDED_LOG")
        val preferenceListener: OnPreferenceChangeListener =
                OnPreferenceChangeListener { preference: Preference, newValue: Any ->
                        onExtendedLogChanged(
                                preference,
                                newValue
                        )
                }
        // If the XML has no EXTENDED_LOG switch, no listener is set and nothing fails.
        extendedLogPreference?.onPreferenceChangeListener = preferenceListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.server_version).text =
            StringResources.getFormattedString(R.string.USING_SERVER, ConfigStorage.instance.getServerBuildAndRev())
        view.findViewById<TextView>(R.id.last_farm).setText(ConfigStorage.instance.lastFarm)
        val mobileTwsEmail = OrderDisplayUtil.getMobileTwsDisclaimer()
        view.findViewById<TextView>(R.id.impact_by).text = mobileTwsEmail
        val version = "${ConfigStorage.instance.version}${BaseUIUtil.getEmptyString()}"
        val appVersion: String = AndroidResources.format(R.string.IMPACT_APP_VERSION, version)
        view.findViewById<TextView>(R.id.app_version).text = appVersion
        val uploads: View = view.findViewById<View>(R.id.upload_diagnostics)
        // Gives the upload row a button role for accessibility services, even though it is a plain
        // view.
        AccessibilityHelper.postSetButtonRoleDelegate(uploads)
        val caption = AndroidResources.text(R.string.REPORT_PROBLEM)
        val description = AndroidResources.text(R.string.IMPACT_UPLOAD_DIAGNOSTICS_DESCRIPTION)
        // One content description joins caption and details, so accessibility services read both
        // lines of the row.
        uploads.setContentDescription("$caption\n$description")
        (uploads.findViewById<View>(R.id.iconImageView) as ImageView).setImageResource(R.drawable.ic_impact_bug)
        (uploads.findViewById<View>(R.id.captionTextView) as TextView).text = caption
        (uploads.findViewById<View>(R.id.detailsTextView) as TextView).text = description
        // Clicks on the row are passed to Uploader together with the hosting activity.
        Uploader.bindClickListener(uploads, requireActivity(), false)
    }

    override val layoutResId: Int
        get() = R.layout.impact_advanced_setting_fragment

    override fun getSubscriptionName(): String {
        return "ImpactAdvancedSettingFragment"
    }

    companion object {
        /**
         * Flushes every log thread before the switch changes, then returns true so the framework
         * accepts and stores the new value; the preference and value arguments are not read.
         */
        private fun onExtendedLogChanged(preference: Preference, newValue: Any): Boolean {
            LogThreadManager.getInstance().flushAll()
            return true
        }
    }
}
