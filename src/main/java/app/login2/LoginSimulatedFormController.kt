/*
 * Drives the simulated trading login form on top of the shared login logic: it sets the watermark,
 * applies startup-mode changes to hint and label views, checks the username as it is typed, and
 * routes server errors to the username or password field. Submission skips the username check when
 * simulated trading tokens exist.
 */
package app.login2

import android.text.Editable
import android.text.Html
import android.view.View
import android.widget.TextView
import app.locale.BaseLoginActLogic
import app.locale.LoginScreen
import app.logging.LogEntry
import app.logging.StringUtils
import app.tst.access.TokenLoadCallback
import resources.StringResources
import atws.app.R
import atws.shared.app.AppStartupParamsMgr
import atws.shared.persistent.ConfigStorage
import atws.shared.ui.AbstractTextWatcher
import atws.shared.util.BaseUIUtil
import com.google.android.material.textfield.TextInputLayout
import control.LoginErrorCode

/**
 * Simulated Trading Login Form logic
 */
open class LoginSimulatedFormController(provider: LoginScreen) : BaseLoginActLogic(provider, R.string.IMPACT_SIMULATED_LOGIN, R.color.btn_negative_impactbase) {
    private var usernameLayout: TextInputLayout? = null
    private var passwordLayout: TextInputLayout? = null
    /**
     * The layouts are found only after the three refresh calls, so those calls must not touch
     * usernameLayout or passwordLayout.
     */
    init {
        refreshPaperMode()
        applyStartupMode()
        refreshViews()

        usernameLayout = provider.findViewById(R.id.edit_username_input_layout)
        passwordLayout = provider.findViewById(R.id.edit_password_input_layout)
        userNameField.addTextChangedListener(
            object : AbstractTextWatcher() {
                // When isInvalidEmail returns true the error is cleared; any other text shows
                // INVALID_ENTRY, checked again after every edit.
                override fun afterTextChanged(s: Editable) {
                    if (isInvalidEmail(s)) {
                        usernameLayout?.error = null
                    } else {
                        usernameLayout?.error = StringResources.getString(R.string.INVALID_ENTRY)
                    }
                }
            }
        )

        if (AppStartupParamsMgr.getInstance().hideResetPassword()) {
            resetPasswordView.visibility = View.GONE
        }
    }

    /**
     * Being final, this method cannot be altered by subclasses, and the init block calls it during
     * construction.
     */
    final override fun refreshPaperMode() {
        super.refreshPaperMode()
        val watermark = StringResources.getString(R.string.SIMULATED_TRADING_WATERMARK)
        watermarkView.setWatermarkText(watermark)
    }

    override fun submitLogin(callback: TokenLoadCallback, silent: Boolean) {
        // A null token list counts as zero. With, say, two tokens the username is never read and
        // stays null, and the short-circuit keeps the !! below from running.
        val simulatedTradingTokensFound = (callback.getTokens()?.size ?: 0) > 0
        val userName = if (simulatedTradingTokensFound) null else userNameField.text.trim();
        if ( simulatedTradingTokensFound || isInvalidEmail(userName!!) ) {
            super.submitLogin(callback, silent)
        } else {
            callback.postRefresh()
        }
    }

    /** The username field shows no error until the user edits it again. */
    fun resetUserField() {
        usernameLayout?.error = null
    }

    fun handleLoginReason(reason: LogEntry) {
        // For a paper-related reason the mode chooser availability is recomputed and ConfigStorage
        // gets paper trading logon state 1.
        if (control.LoginErrorCode.isPaperRelated(reason)) {
            modeChooserAvailable = isModeChooserEnabled()
            ConfigStorage.INSTANCE.setPaperTradingLogonState(1)
        }
    }

    /**
     * Show/hide fields or text according to startup mode
     */
    fun applyStartupMode() {
        val startupMode = AppStartupParamsMgr.getStartupMode()
        // Nothing changes unless a startup mode exists and asks to customise the login screen.
        if (startupMode != null && startupMode.customizeLoginScreen()) {
            val loginHintView =  activity.findViewById<TextView>( R.id.login_hint )
            // Each hint view may be absent from the layout. Its text is set even when empty, and
            // in that case the view is gone.
            if (loginHintView != null) {
                val loginHint = startupMode.loginHint()
                BaseUIUtil.setVisibleOrGone(loginHintView, StringUtils.isNotEmpty(loginHint))
                loginHintView.text = loginHint
            }

            val loginHint2View = activity.findViewById<TextView>( R.id.login_hint2 )
            if (loginHint2View != null) {
                val loginHint2 = startupMode.loginHint2()
                BaseUIUtil.setVisibleOrGone(loginHint2View, StringUtils.isNotEmpty(loginHint2))
                loginHint2View.text = loginHint2
            }
            BaseUIUtil.setVisibleOrGone( activity.findViewById<View>( R.id.login_label ), startupMode.showLoginLabel())
            BaseUIUtil.setVisibleOrGone( activity.findViewById<View>( R.id.login_description ), startupMode.showLoginDescription())
        }
    }

    fun showStartupError(action: Runnable?, serverReason: LogEntry?, startupMode: AppStartupParamsMgr.StartupMode) {
        // A username-related reason marks the username layout and anything else marks the password
        // layout; the action runs even if no layout was found.
        val field: TextInputLayout? = if (startupMode.userNameRelatedError(serverReason)) usernameLayout else passwordLayout
        if ( field !=null) {
            field.error = Html.fromHtml(startupMode.loginErrorMsg(serverReason))
        }
        action?.run()
    }
}
