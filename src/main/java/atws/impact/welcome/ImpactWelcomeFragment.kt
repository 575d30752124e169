/*
 * Builds the welcome screen view: a sign-up button shown only when a free trial is allowed, an
 * always-visible login button, a logo variant for Global Trader builds, a feature-gated LorvaVia
 * button and a swipe carousel. Each click goes through a companion helper to the
 * ImpactWelcomeActions controller set by setController, so clicks before that call are dropped. A
 * PagerHelper created in createContentView holds the carousel's state, which saveState and
 * restoreState pass through the state bundle.
 */
package atws.impact.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Space
import androidx.appcompat.content.res.AppCompatResources
import androidx.viewpager2.widget.ViewPager2
import atws.activity.lorvavia.LorvaViaBaseFragment
import atws.app.R
import atws.shared.app.Analytics
import atws.shared.util.BaseUIUtil
import atws.shared.util.NotificationIconIds
import carousel.CarouselAdapter
import carousel.PagerHelper
import com.google.android.material.button.MaterialButton
import control.AllowedFeatures
import control.AppType
import control.Control
import app.locale.LoginForm
import app.strings.LocalizedStrings
import resources.StringResources

/**
 * Welcome screen with the sign-up, login and LorvaVia buttons and the carousel. Clicks go to the
 * controller given through setController.
 */
class ImpactWelcomeFragment : LorvaViaBaseFragment() {

    companion object {
        /**
         * Each handler uses a safe call on controller, so a click before setController does
         * nothing. The sign-up handler passes on the button's current text, which the controller
         * logs.
         */
        private fun onSignUpButtonClick(fragment: ImpactWelcomeFragment, button: Button, vt: View?) {
            fragment.controller?.onSignUpClicked(button.text)
        }

        private fun onLoginButtonClick(fragment: ImpactWelcomeFragment, vt: View?) {
            fragment.controller?.onLoginClicked()
        }

        private fun onLorvaViaButtonClick(fragment: ImpactWelcomeFragment, vt: View?) {
            fragment.controller?.onLorvaViaClicked()
        }
    }

    class PageChangeListener : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            // An event is logged once each time a drag starts; the settling and idle states are
            // ignored.
            if (ViewPager2.SCROLL_STATE_DRAGGING == state) {
                Analytics.logEvent(Analytics.Event.CAROUSER_INTERACTION)
            }
        }
    }

    /**
     * Set through setController; null until then.
     */
    private var controller: ImpactWelcomeActions? = null
    /**
     * Holds the carousel helper whose state saveState and restoreState pass through the bundle.
     */
    private var pagerHelper: PagerHelper? = null

    @Override
    public override fun getSubscriptionName(): String {
        return "ImpactWelcomeFragment"
    }

    public override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.impact_welcome_fragment, container, false)
        val btnSignUp: Button = view.findViewById(R.id.sign_up)
        val isAmBuild: Boolean = AppType.globalTrader()
        val isPaperBuild: Boolean = Control.isPaperMode()
        val isCnBuild: Boolean = AllowedFeatures.isCnBuild()
        // Sign-up visibility is decided only by the CN-build and paper-mode flags passed here.
        val showFreeTrial: Boolean = LoginForm.computeFreeTrialVisible(isCnBuild, isPaperBuild)

        if (showFreeTrial) {
            btnSignUp.visibility = View.VISIBLE
            btnSignUp.setOnClickListener { vt -> onSignUpButtonClick(this, btnSignUp, vt) }
        } else {
            btnSignUp.visibility = View.GONE
        }

        val btnLogin: View = view.findViewById<View>(R.id.log_in_button)!!
        btnLogin.visibility = View.VISIBLE
        btnLogin.setOnClickListener { vt -> onLoginButtonClick(this, vt) }

        var logo: ImageView? = view.findViewById(R.id.logo)
        // In Global Trader builds, paper mode with carousel_full_graph_wl_logo false shows the
        // wl_logo view. Every other case shows the standard logo with the Global Trader icon and a
        // fixed width.
        if (isAmBuild) {
            val wlLogo: View? = view.findViewById(R.id.wl_logo)
            if (Control.isPaperMode() && !resources.getBoolean(R.bool.carousel_full_graph_wl_logo)) {
                logo?.visibility = View.GONE
                wlLogo?.visibility = View.VISIBLE
            } else {
                logo?.visibility = View.VISIBLE
                logo?.setImageResource(R.drawable.icon_impact_global_trader)
                logo?.layoutParams?.width = StringResources.getDimen(R.dimen.globalTrader_welcome_logo_width)
                wlLogo?.visibility = View.GONE
            }

            // This check runs after the choice above, so when it is true it hides both logos in
            // every mode.
            if (resources.getBoolean(R.bool.carousel_hide_logo)) {
                logo?.visibility = View.GONE
                wlLogo?.visibility = View.GONE
            }

            // Both title spacers are removed, but only in Global Trader builds.
            val titleTopWeighted: Space? = view.findViewById(R.id.title_top_weighted)
            titleTopWeighted?.visibility = View.GONE
            val titleTopFix: Space? = view.findViewById(R.id.title_top_fix)
            titleTopFix?.visibility = View.GONE
        }

        val btnLorvaVia: MaterialButton? = view.findViewById(R.id.ib_key)
        // When the check passes, the ib_key view must exist because it is dereferenced with !!;
        // when it fails, the button is hidden.
        if (AllowedFeatures.isAlwaysAllowed()) {
            btnLorvaVia!!.setOnClickListener { vt -> onLorvaViaButtonClick(this, vt) }
            configureLorvaViaButton(btnLorvaVia)
        } else {
            BaseUIUtil.setVisibleOrGone(btnLorvaVia, false)
        }

        Analytics.logEvent(Analytics.Event.WELCOME_SCREEN_OPEN)

        val pager: ViewPager2 = view.findViewById(R.id.indicator)
        pager.adapter = CarouselAdapter(context, view)
        pager.registerOnPageChangeCallback(PageChangeListener())
        // Created only here, with the incoming bundle; before createContentView runs it is null,
        // and saveState and restoreState skip it.
        pagerHelper = PagerHelper(view, pager, savedInstanceState)
        return view
    }

    fun setController(_controller: ImpactWelcomeActions?) {
        this.controller = _controller
    }

    fun configureLorvaViaButton(button: MaterialButton) {
        // The label is the ${keyApp} token after replacement, and the icon is the drawable for the
        // app icon id from NotificationIconIds.
        button.text = LocalizedStrings.applyTokenReplacements("\${keyApp}")
        val appIconId: Int = NotificationIconIds.getAppIconId()
        button.icon = AppCompatResources.getDrawable(button.context, appIconId)
        // The icon is sized from the text: a textSize of 40 px gives (40 * 1.2).toInt() = 48 px.
        button.iconSize = (button.textSize * 1.2f).toInt()
    }

    @Override
    override fun clearRootView() {
        super.clearRootView()
    }

    @Override
    override fun saveState(outState: Bundle) {
        // The base state is saved first and the carousel's state second, into the same bundle.
        super.saveState(outState)
        pagerHelper?.saveState(outState)
    }

    @Override
    override fun restoreState(savedInstanceState: Bundle?) {
        super.restoreState(savedInstanceState)
        pagerHelper?.restoreState(savedInstanceState)
    }

    /**
     * Implemented by ImpactWelcomeController; each method matches one button on this screen.
     */
    interface ImpactWelcomeActions {
        fun onSignUpClicked(buttonText: CharSequence)
        fun onLoginClicked()
        fun onLorvaViaClicked()
    }
}
