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
import com.connection.connect.ConnectionSession
import control.Control
import app.settings.AppConfigLogic
import java.security.cert.X509Certificate

abstract class BaseSettingFragment : BaseCommonSettingFragment() {
    /**
     * Assigned in onCreatePreferences. Calling createDialog before that throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var m_logic: AppConfigLogic

    abstract val settingScreen: SettingScreen

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        m_logic = AppConfigLogic(this)

        // The screen is fully populated before being assigned, so the list binds a complete
        // hierarchy.
        val screen: PreferenceScreen = preferenceManager.createPreferenceScreen(preferenceManager.context)
        SettingsBuilder.getInstance().populatePreferences(preferenceManager.context, screen, settingScreen)

        preferenceScreen = screen
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDivider(null)

        arguments?.let {
            // The callback is tied to viewLifecycleOwner, so it is removed with the view. While
            // active, back finishes the whole activity.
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
            41 -> m_logic.createMarketOrderSettingsDialog()
            42 -> m_logic.createLimitOrderSettingsDialog()
            43 -> m_logic.createQuickOrderDialog()
            70 -> {
                // Dialog 70 returns null when there is no current session or no peer certificate.
                // It assumes the session is a SocketConnectionWrapper.
                val connection: ConnectionSession = Control.getInstance().getConnection().currentSession() ?: return null
                val peerCertificate: X509Certificate = (connection as SocketConnectionWrapper).getPeerCertificate() ?: return null
                CertificateDialog(activity, null, peerCertificate).apply {
                    setCancelable(true)
                }
            }
            129 -> m_logic.createPrivacyModeDialog(activity)
            132 -> m_logic.createEnterTotpKeyDialog(activity)
            150 -> m_logic.createTOTPAppErrorDialog(activity)
            220 -> m_logic.createScreenshotsDialog(activity)
            else -> super.createDialog(dialogId, options, activity)
        }
    }
}
