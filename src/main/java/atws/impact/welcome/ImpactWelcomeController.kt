/*
 * Controls the welcome screen: it creates the ImpactWelcomeFragment, binds itself to it through
 * setController, and turns the fragment's three button callbacks into navigation. Sign-up goes to
 * a configured SSO URL when there is one, and to the sign-up activity otherwise. Login sets a flag
 * before starting the login flow. The LorvaVia button picks one of four screens from activation
 * and recovery state, and the host fragment supplies the context or activity for each launch.
 */
package atws.impact.welcome

import AlvoVik.LorvaViaClient
import action.AccountRelatedDataSubscription
import app.action.BaseModel
import app.action.WelcomeCallbacks
import android.os.Bundle
import androidx.fragment.app.Fragment
import atws.activity.lorvavia.LorvaViaFragmentController
import atws.activity.lorvavia.LorvaViaHostFragment
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity
import atws.impact.welcome.signup.SignUpActivity
import atws.shared.app.Analytics
import atws.shared.app.BaseClient
import atws.shared.persistent.ExternalInitDataAware
import config.SignUpConfig
import control.AllowedFeatures
import app.nav.AppFacade
import app.lorvavia2.LorvaViaFragmentSetup
import lorvavia.platform.LorvaViaAuthRegistry
import lorvavia.platform.LorvaViaPlatformAccessor
import startup.StartupActivity2

class ImpactWelcomeController(
    savedInstanceState: Bundle?,
    hostFragment: LorvaViaHostFragment<*, *>,
    accessibilityId: Int
) : LorvaViaFragmentSetup(savedInstanceState, hostFragment, accessibilityId), ImpactWelcomeFragment.ImpactWelcomeActions {

    init {
        // Controller preparation runs only on a fresh creation, not again when state is being
        // restored.
        if (savedInstanceState == null) {
            LorvaViaFragmentController.prepareController(hostFragment.requireContext())
        }
    }

    override fun getControllerType(): String {
        return WelcomeCallbacks.TYPE
    }

    override fun getModel(): WelcomeCallbacks {
        // The welcome model comes from the model provider, keyed by this setup's fragment tag.
        return getModelProvider().getWelcomeModel(getFragmentTag())
    }

    override fun onHostReady() {
        // no-op
    }

    override fun onFragmentCreated(fragment: Fragment, savedInstanceState: Bundle?) {
        // The cast holds because createFragment only returns ImpactWelcomeFragment.
        bindWelcomeFragment(fragment as ImpactWelcomeFragment, savedInstanceState)
    }

    fun bindWelcomeFragment(fragment: ImpactWelcomeFragment, savedInstanceState: Bundle?) {
        // savedInstanceState is not used; linking the controller is all it takes for the
        // fragment's clicks to reach this class.
        fragment.setController(this)
    }

    override fun createFragment(): ImpactWelcomeFragment {
        return ImpactWelcomeFragment()
    }

    override fun onViewDestroyed() {
        // no-op
    }

    override fun onSignUpClicked(buttonText: CharSequence) {
        // The button's visible text is logged with the sign-up event, followed by a separate tap
        // event.
        Analytics.logEvent(Analytics.Event.SIGN_UP, buttonText.toString())
        Analytics.logEvent(Analytics.Event.SIGN_UP_TAPPED)

        // A configured URL wins: it is sent as SSO, and the in-app sign-up screen is not opened.
        var signUpUrl: String? = SignUpConfig.signUpUrl
        if (signUpUrl != null) {
            BaseClient.getInstance().sendSso(signUpUrl)
        } else {
            SignUpActivity.startFromFragment(getHostFragment())
        }
    }

    override fun onLoginClicked() {
        // The flag is set before startLogin, so it is already in place when the login flow starts.
        ExternalInitDataAware.setLoginRequested(true)
        Analytics.logEvent(Analytics.Event.LOGIN_TAPPED)
        StartupActivity2.startLogin(getHostFragment().requireActivity(), false)
    }

    override fun onLorvaViaClicked() {
        val ibKesActivated: Boolean = LorvaViaClient.isAppActivatedLite2(BaseModel.isBusy(), LorvaViaPlatformAccessor(AppFacade.getPlatformAccess().getPlatform()))
        log.debug("ImpactWelcomeController.onLorvaViaClicked() - ibKesActivated = $ibKesActivated")
        // The checks run in order and the first match wins. An activated app goes to challenge
        // auth, then a changed UUID goes to UUID recovery, then required recovery, and otherwise
        // enable-user. In the recovery check ibKesActivated is always false, because the true case
        // was handled first.
        if (ibKesActivated) {
            LorvaViaAuthRegistry.startChallengeAuthFromFragment(getHostFragment())
        } else if (ExternalInitDataAware.isUuidChanged()) {
            LorvaViaUuidRecoveryActivity.startFromFragment(getHostFragment(), true)
        } else if (AccountRelatedDataSubscription.isRecoveryRequired(ibKesActivated)) {
            LorvaViaRecoveryActivity.start(getHostFragment().requireContext(), true)
        } else {
            LorvaViaEnableUserActivity.launch(getHostFragment().requireContext(), false)
        }
    }

    companion object {
        /**
         * This is the same check the fragment uses to show or hide the LorvaVia button.
         */
        fun isLorvaViaEnabled(): Boolean {
            return AllowedFeatures.isAlwaysAllowed()
        }
    }
}
