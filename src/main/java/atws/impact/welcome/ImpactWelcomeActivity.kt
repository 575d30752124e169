/*
 * Hosts the welcome screen in a forced dark theme, picking a Global Trader or Impact style
 * overlay, and uses an ImpactWelcomeHostFragment as its content. Back opens an exit dialog instead
 * of closing the screen. Window insets are split so the root takes the side insets and the
 * carousel and main layout take the top and bottom ones, to match the transparent system bars set
 * in onCreateContent. startSignUp sets a boolean extra, and onCreateContent reads it on first
 * creation to forward to the sign-up screen. processStartupMode passes a promotion-sheet runnable
 * only when the stored startup mode is a promotion notification.
 */
package atws.impact.welcome

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.core.graphics.Insets
import androidx.fragment.app.FragmentManager
import atws.activity.base.ActivityCollapser
import atws.activity.promotion.PromotionBottomSheetDialogFragment
import atws.app.R
import atws.app.TwsApp
import atws.impact.welcome.signup.SignUpActivity
import atws.shared.app.AppStartupParamsMgr
import atws.shared.util.BaseUIUtil
import atws.util.UiUtil
import app.lorvavia2.LorvaViaBaseActivity
import utils.CommonUtils2

class ImpactWelcomeActivity : LorvaViaBaseActivity() {

    @Override
    public override fun createHostFragment(): ImpactWelcomeHostFragment {
        return ImpactWelcomeHostFragment()
    }

    @Override
    public override fun getSubscriptionName(): String {
        return "ImpactWelcomeActivity"
    }

    /**
     * Both dark overrides return true, so this screen stays dark whatever the system or user theme
     * setting is.
     */
    public override fun getSystemDarkOverride(): Boolean? {
        return true
    }

    public override fun getDarkThemeOverride(): Boolean? {
        return true
    }

    @Override
    public override fun handlesWindowInsets(): Boolean {
        return true
    }

    /**
     * The root view gets only the left and right safe insets. The carousel gets the top inset so
     * it starts below the status bar, and the main layout gets the top and bottom insets so it
     * clears both bars. With no host fragment, the safe calls skip all child padding.
     */
    override fun applyWindowInsets(view: View, safe: Insets, ime: Insets, navHidden: Boolean) {
        view.setPadding(safe.left, 0, safe.right, 0)
        val impactHostFragment: ImpactWelcomeHostFragment? = hostFragment as ImpactWelcomeHostFragment?
        val carousel: View? = impactHostFragment?.requireViewById(R.id.carousel_pager)
        carousel?.setPadding(0, safe.top, 0, 0)
        val main: View? = impactHostFragment?.requireViewById(R.id.welcome_main_constraintlayout)
        main?.setPadding(0, safe.top, 0, safe.bottom)
    }


    @Override
    public override fun onCreateDialog(id: Int, args: Bundle?): Dialog? {
        // Id 2 is the dialog that onKeyDown shows; any other id falls back to the base class.
        if (id == 2) {
            return UiUtil.createExitDialog(this)
        }
        return super.onCreateDialog(id, args)
    }

    @Override
    public override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed here, so the user can leave the activity only through the exit dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(2)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @Override
    public override fun setTheme(resid: Int) {
        super.setTheme(resid)
        // applyStyle with force true lets the overlay's values replace those already set from
        // resid.
        if (control.AppType.currentApp() == control.AppType.GLOBAL_TRADER) {
            theme.applyStyle(R.style.ThemeOverlay_GlobalTrader_Welcome_Dark, true)
        } else {
            theme.applyStyle(R.style.ThemeOverlay_Impact_Welcome_Dark, true)
        }
    }

    @Override
    public override fun getThemeResId(): Int {
        return if (control.AppType.globalTrader())
            R.style.Theme_ImpactBase_Dark_GlobalTrader
        else
            R.style.Theme_ImpactBase_Dark_Impact
    }

    @Override
    public override fun processStartupMode(currentMode: AppStartupParamsMgr.StartupMode) {
        // The runnable is built from the mode stored in AppStartupParamsMgr, not from currentMode.
        // For example, a stored PROMOTION_NOTIFICATION gives a runnable that shows the promotion
        // sheet, while any other or null stored mode gives null.
        currentMode.proceedInMode(this, createPromotionRunnable())
    }

    companion object {

        // Not a static of the class: the screen's own isLorvaViaEnabled() has the same signature.
        fun isLorvaViaEnabled(): Boolean = ImpactWelcomeController.isLorvaViaEnabled()

        /**
         * JvmStatic lets Java callers reach this as a static method. onCreateContent reads the
         * extra back under the same key string, so the two keys must stay identical.
         */
        @JvmStatic
        fun startSignUp(context: Context, openSignUp: Boolean) {
            val intent: Intent = Intent(context, ImpactWelcomeActivity::class.java)
            intent.putExtra("atws.app.regam.open.sing_up", openSignUp)
            context.startActivity(intent)
        }

        /**
         * Shows the promotion bottom sheet on the activity's support fragment manager; only the
         * runnable from createPromotionRunnable calls it.
         */
        private fun showPromotion(activity: ImpactWelcomeActivity) {
            val fragmentManager: FragmentManager = activity.getSupportFragmentManager()
            PromotionBottomSheetDialogFragment.show(fragmentManager)
        }
    }

    private fun createPromotionRunnable(): Runnable? {
        val currentMode: AppStartupParamsMgr.StartupMode? = AppStartupParamsMgr.getStartupMode()
        return when (currentMode) {
            AppStartupParamsMgr.StartupMode.PROMOTION_NOTIFICATION -> Runnable {
                showPromotion(this)
            }
            else -> null
        }
    }

    /**
     * Empty override, so nothing runs at this step for this screen.
     */
    override fun createPresentationModelsAfterDelay() {
    }

    @Override
    public override fun onCreateContent(savedInstanceState: Bundle?) {
        disableHeader()
        val isTablet: Boolean = BaseUIUtil.isTabletMinWidth(this)
        // Phones are locked to portrait; devices that pass the tablet minimum-width check are not
        // locked.
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        super.onCreateContent(savedInstanceState)
        // This branch runs only on a fresh start. After recreation the bundle is non-null, so the
        // sign-up screen is not opened a second time.
        if (savedInstanceState == null) {
            val signUpCall: Boolean = intent.getBooleanExtra("atws.app.regam.open.sing_up", false)
            if (signUpCall) {
                CommonUtils2.logWithFlag("ImpactWelcomeActivity.onCreateGuarded: request to start SignUp screen", true)
                val intent: Intent = SignUpActivity.createIntent(this)
                startActivity(intent)
            }
        }
        // Transparent bars let content draw behind them; applyWindowInsets adds the padding that
        // keeps it clear.
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        window.statusBarColor = android.graphics.Color.TRANSPARENT
    }

    @Override
    public override fun isAllowedToShow(): Boolean {
        // Each call applies any pending collapse as a side effect. It then allows showing only
        // when TwsApp is initialized and auto logout is not suppressed.
        ActivityCollapser.getInstance().applyPendingCollapse(this)
        return TwsApp.isInitialized() && !BaseUIUtil.suppressAutoLogout
    }
}
