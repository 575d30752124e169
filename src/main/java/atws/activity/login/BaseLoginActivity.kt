package atws.activity.login

import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.UiThread
import app.locale.BaseLoginActLogic
import app.logging.LogEntry
import app.login2.LoginSimulatedFormController
import atws.app.R
import atws.shared.activity.login.MaintenanceBottomSheetFragment
import atws.shared.app.AppStartupParamsMgr
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.TwsToolbar
import subscription.AccountMenuSubscription
import java.util.function.Consumer
import utils.CommonUtils2

/**
 * Login screen of the flavours that log in with the simulated-trading form: a toolbar with back
 * navigation, the maintenance notice of the server, the startup mode's own texts and the automatic
 * login after a registration.
 */
abstract class BaseLoginActivity : BaseLoginActivity2() {

    /**
     * The strip at the top of the screen that tells of a maintenance; tapping it shows the details.
     */
    val maintenanceBanner: View?
        get() = findViewById(R.id.maintenanceBanner)

    open fun setupToolbar(@IdRes toolbarId: Int) {
        findViewById<TwsToolbar>(toolbarId)?.getNavigationView()?.setOnClickListener { onBackPressed() }
    }

    open fun createMaintenanceSheet(): TwsBottomSheetDialogFragment? = MaintenanceBottomSheetFragment.create()

    override fun onResumeSetup() {
        super.onResumeSetup()
        refreshMaintenance()
    }

    /**
     * A login status arrived: the login fields are free again and the maintenance notice follows it.
     */
    @UiThread
    open fun onStatusChanged(log: LogEntry) {
        CommonUtils2.logWithFlag("Login status: $log", true)
        refreshMaintenance()
    }

    fun hasMaintenanceMessages(): Boolean {
        val messages = AccountMenuSubscription.instance().maintenanceMessages()
        return messages != null && messages.length() > 0
    }

    fun refreshMaintenance() {
        val banner = maintenanceBanner ?: return
        val hasMessages = hasMaintenanceMessages()
        banner.visibility = if (hasMessages) View.VISIBLE else View.GONE
        banner.setOnClickListener(if (hasMessages) View.OnClickListener { showMaintenanceSheet() } else null)
    }

    fun showMaintenanceSheet() {
        if (supportFragmentManager.findFragmentByTag(MAINTENANCE_SHEET_TAG) == null) {
            createMaintenanceSheet()?.show(supportFragmentManager, MAINTENANCE_SHEET_TAG)
        }
    }

    /**
     * The app was started for a purpose that brings its own login texts (a startup mode): the form
     * shows them. True when a startup mode took over the screen.
     */
    fun handleStartupMode(): Boolean {
        val startupMode = AppStartupParamsMgr.getStartupMode() ?: return false
        if (!startupMode.customizeLoginScreen()) {
            return false
        }
        (loginController as? LoginSimulatedFormController)?.applyStartupMode()
        return true
    }

    /**
     * Logs in without the form when the start intent carries the credentials of a registration or
     * a stored session.
     */
    fun startAutoLogin() {
        BaseLoginActLogic.performAutoLogin(null, true, intent, Consumer<Any?> { started ->
            CommonUtils2.logWithFlag("Auto login started: $started", true)
        })
    }

    /**
     * The region of the device can't be used for login: the user picks one.
     */
    open fun showRegionDialog() {
        showRegionNotSupported()
    }

    companion object {
        const val MAINTENANCE_SHEET_TAG = "MAINTENANCE.BOTTOM.SHEET.DIALOG.FRAGMENT"
    }
}
