/*
 * Base for settings screens built from a SettingScreen value. onCreatePreferences creates the
 * AppConfigLogic, points the preference manager at ConfigStorage's file and fills a new screen
 * through SettingsBuilder. createDialog maps dialog ids to dialogs, most of them supplied by that
 * logic, so it depends on onCreatePreferences having run first because logic is lateinit.
 */
package atws.activity.config

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import atws.shared.activity.config.SettingScreen
import atws.shared.activity.config.SettingsBuilder
import atws.shared.app.CertificateDialog
import atws.shared.app.SocketConnectionWrapper
import atws.shared.persistent.ConfigStorage
import com.connection.connect.ConnectionSession
import control.Control
import app.settings.AppConfigLogic
import java.security.cert.X509Certificate

abstract class BaseSettingFragment : BaseCommonSettingFragment() {
    protected lateinit var logic: AppConfigLogic

    abstract val settingScreen: SettingScreen

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        logic = AppConfigLogic(this)
        // The switches keep their values where the app reads them: in ConfigStorage's file.
        preferenceManager.sharedPreferencesName = ConfigStorage.instance.name

        val screen: PreferenceScreen = preferenceManager.createPreferenceScreen(preferenceManager.context)
        SettingsBuilder.getInstance().populatePreferences(preferenceManager.context, screen, settingScreen)

        preferenceScreen = screen
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Passing null removes the dividers between preference rows.
        setDivider(null)

        // When the SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED argument is true, back finishes the
        // whole host activity. Tying the callback to viewLifecycleOwner removes it once this view
        // is destroyed.
        arguments?.let {
            if (it.getBoolean("SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED")) {
                activity?.let { hostActivity ->
                    hostActivity.onBackPressedDispatcher.addCallback(
                        viewLifecycleOwner,
                        FinishActivityBackCallback(hostActivity)
                    )
                }
            }
        }
    }

    override fun createDialog(dialogId: Int, options: Bundle?, activity: Activity): Dialog? {
        return when (dialogId) {
            41 -> logic.primaryDialog
            42 -> logic.secondaryDialog
            43 -> logic.confirmDialog
            70 -> {
                // Shows the peer certificate of the current connection; with no session or no
                // certificate the method returns null and no dialog is built.
                val connection: ConnectionSession = Control.getInstance().getConnection().currentSession() ?: return null
                val peerCertificate: X509Certificate = (connection as SocketConnectionWrapper).getPeerCertificate() ?: return null
                CertificateDialog(activity, null, peerCertificate).apply {
                    setCancelable(true)
                }
            }
            129 -> logic.createPrivacyModeDialog(activity)
            132 -> logic.createInfoDialog(activity)
            150 -> logic.createTOTPAppErrorDialog(activity)
            220 -> logic.createScreenshotsDialog(activity)
            else -> super.createDialog(dialogId, options, activity)
        }
    }
}
