/*
 * Login screen for the Impact theme, built on BaseLoginActivity with a
 * LoginSimulatedFormController as its login controller. On create it sets up the toolbar and turns
 * on SSL for non-public configurations. On resume it handles the startup mode, then may clear
 * saved state and start auto-login, then calls into the controller. Subclasses such as the HSBC
 * screen override the layout, toolbar and insets hooks.
 */
package atws.impact.login

import android.os.Bundle
import android.view.View
import androidx.annotation.UiThread
import androidx.core.graphics.Insets
import app.attrs.Client
import app.login2.LoginSimulatedFormController
import app.logging.LogEntry
import atws.activity.login.BaseLoginActivity
import atws.activity.login.DefaultValues
import atws.app.R
import atws.shared.app.AppRestarter
import atws.shared.app.AppStartupParamsMgr
import atws.shared.persistent.ConfigStorage
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.ThemeUtils
import control.AppType
import utils.ConfigHolder

open class ImpactLoginActivity: BaseLoginActivity() {

    override fun getThemeResId(): Int =
        ThemeUtils.themeForContext(this)

    override fun getLayoutResId(): Int = R.layout.impact_login_activity

    /**
     * A value of zero supplies no background resource.
     */
    override fun getBackgroundResId(): Int =
        0

    /** Disabled in Impact. */
    override fun applyBackgroundTint(darkMode: Boolean)  {
        // not used for impact
    }

    override fun applyWindowInsets(parentView: View, systemBars: Insets, ime: Insets, animate: Boolean) {
        // Insets go to the root_scrollview view when the layout has one, and otherwise to the
        // parent view.
        super.applyWindowInsets(DefaultValues.firstNonNull(parentView.findViewById<View>(R.id.root_scrollview), parentView) as View, systemBars, ime, animate)
    }


    override fun getSubscriptionName(): String {
        return "ImpactLoginActivity"
    }

    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)
        setupToolbar(R.id.impact_login_toolbar)
        (!ConfigHolder.getInstance().isPublic).let { useSsl->
            if(useSsl) {
                ConfigStorage.instance.useSsl = useSsl
            }
        }
    }

    override fun createMaintenanceSheet(): TwsBottomSheetDialogFragment? = ImpactMaintenanceBottomSheetFragment.create()


    @UiThread override fun onStatusChanged(log: LogEntry) {
        super.onStatusChanged(log)
        (loginController as LoginSimulatedFormController?)?.handleLoginReason(log)
    }

    override fun onResumeSetup() {
        super.onResumeSetup()
        // When the startup mode has been handled, the rest of the resume setup is skipped.
        if (handleStartupMode()) return
        // Without login parameters, saved user state is cleared before auto-login starts.
        if(!Client.getInstance2().hasLoginParams()) {
            UserPersistentStorage.clearSavedState()
            startAutoLogin()
        }

        (loginController as LoginSimulatedFormController?)?.run {
            Client.getInstance2().loginSubscription.showPendingError()
            resetUserField()
            AppRestarter.restart()
        }
    }

    /**
     * For the HSBC app type this does nothing, so no saved username is restored.
     */
    override fun restoreSavedUsername() = if(AppType.hsbc()) {
    } else {
        super.restoreSavedUsername()
    }


    override fun createLoginController() : LoginSimulatedFormController = LoginSimulatedFormController(this)

    override fun setVersionText(text: CharSequence?) {}

    /**
     * The error is shown on the UI thread, so this may be called from any thread.
     */
    fun runStartupOnUi(cb: Runnable?, logEntry: LogEntry?, startupMode: AppStartupParamsMgr.StartupMode) {
        runOnUiThread {
            (loginController as LoginSimulatedFormController?)?.showStartupError(cb, logEntry, startupMode)
        }
    }
}
