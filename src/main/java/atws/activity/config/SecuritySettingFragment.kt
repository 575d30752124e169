/*
 * Shows the security settings: the logic setup calls build the preference rows, and a switch named
 * in the arguments can be highlighted. When AllowedFeatures.isAlwaysAllowed() is true, a
 * two-factor card is bound in onViewCreated, refilled on every onResume from a new
 * TwoFactorPresenter, and released in onDestroyView. The latest presenter is stored so that the
 * card's two buttons and its link read their actions and URL from the most recent fill. A button
 * click maps a MenuItemTwoFactorHolder.Action to starting socket SSO or an activity; a missing
 * action or link is logged, not thrown. refreshSecurityItems is public so the hosting activity can
 * rerun the reconnect and express login updates.
 */
package atws.activity.config

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import timing.AppState
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity
import atws.activity.navmenu.MenuItemTwoFactorHolder
import atws.app.R
import atws.shared.activity.config.SettingScreen
import atws.shared.activity.config.TwsSwitchPreference
import atws.shared.ui.component.LinkTextView
import atws.shared.util.LinksUtils2
import control.AllowedFeatures
import app.nav.AppFacade
import lorvavia.platform.LorvaViaAuthRegistry
import lorvavia.platform.LorvaViaPlatformAccessor
import app.sso.SsoAuthenticator
import strings.AppStrings
import twofactor.TwoFactorPresenter
import utils.CommonUtils2

/**
 * Fragment to display security settings.
 */
class SecuritySettingFragment : BaseSettingFragment() {
    /**
     * The presenter is null until the first onResume; a click before that finds no action and only
     * logs.
     */
    private var twoFactorPresenter: TwoFactorPresenter? = null
    /**
     * The card views are null until bindViews and again after onDestroyView; they stay null when
     * the card is hidden, so populateTwoFactorItem's safe calls only store the presenter.
     */
    private var imageView: ImageView? = null
    private var contentTextView: LinkTextView? = null
    private var primaryActionButton: TextView? = null
    private var secondaryActionButton: TextView? = null

    override val layoutResId = R.layout.security_setting_fragment
    override val settingScreen = SettingScreen.SECURITY
    override fun getSubscriptionName() = "SecuritySettingFragment"

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        logic.setupAllowScreenshots()
        logic.setupReconnectSecurity(this)
        logic.setupExpressLogin()
        logic.setupPrivacyMode()
        logic.setupSslPreference()
        arguments?.run {
            // A key that names no TwsSwitchPreference on this screen makes preference creation
            // fail with IllegalArgumentException.
            getString("atws.activity.highlighted_preference")?.let {
                val pref = findPreference<TwsSwitchPreference>(it)
                        ?: throw IllegalArgumentException("The preference to highlight is not available.")
                pref.highlight()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!AllowedFeatures.isAlwaysAllowed()) {
            // The card is hidden and bindViews is skipped, so every card view field stays null.
            val configMissedView: View = view.findViewById(R.id.ib_key_two_factor_component)
            configMissedView.visibility = View.GONE
        } else {
            bindViews(view)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the view references keeps the fragment from holding a destroyed view hierarchy,
        // since a fragment can outlive its view.
        clearViews()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume picks up busy and activation state that changed while another
        // screen was in front.
        populateTwoFactorItem(requireContext())
        refreshSecurityItems()
    }

    /**
     * Only requests security related items state update.
     */
    fun refreshSecurityItems() {
        logic.setupReconnectSecurity(this)
        logic.updateExpressLoginPreference()
    }

    private fun clearViews() {
        imageView = null
        contentTextView = null
        primaryActionButton = null
        secondaryActionButton = null
    }

    /**
     * Fills the two factor item views for the given context.
     */
    private fun populateTwoFactorItem(context: Context) {
        // The same busy value feeds both the activation check and the holder, so the two agree.
        val isBusy = AppState.isBusy()
        val platformAccessor = LorvaViaPlatformAccessor(AppFacade.platformAccess().provider())
        val isAppActivated = AlvoVik.LorvaViaClient.isAppActivatedLite2(isBusy, platformAccessor)
        val holder = MenuItemTwoFactorHolder(platformAccessor, isBusy, isAppActivated,
                AppStrings.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE), null, null,
                AppStrings.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE_SHORT))
        val presenter = TwoFactorPresenter(context, holder)

        imageView?.let {
            it.setImageResource(presenter.iconResId())
            it.imageTintList = presenter.iconTint()
        }
        contentTextView?.let {
            it.text = presenter.contentText()
            it.removeLinkUnderlines()
        }
        primaryActionButton?.setText(presenter.primaryActionText())
        secondaryActionButton?.let {
            // A secondary text id of 0 means there is no second action, so the button is hidden;
            // any other id is shown as the label.
            if (presenter.secondaryActionText() != 0) {
                it.setText(presenter.secondaryActionText())
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }
        twoFactorPresenter = presenter
    }

    private fun bindViews(view: View) {
        // The constraints come from a separate layout and are applied to the card container before
        // its child views are looked up.
        val baseConstraintSet = ConstraintSet()
        baseConstraintSet.load(view.context, R.layout.nav_menu_item_twofactor_constraints)
        baseConstraintSet.applyTo(view.findViewById(R.id.ib_key_two_factor))

        imageView = view.findViewById(R.id.iconImageView)
        contentTextView = view.findViewById(R.id.contentTextView)
        // Tapping the link runs openUrl first, using the presenter's link text.
        contentTextView!!.setPreClickAction({ openUrl() }, true)
        primaryActionButton = view.findViewById<TextView>(R.id.primaryActionButton).apply {
            setOnClickListener { performTwoFactorAction(true) }
        }
        secondaryActionButton = view.findViewById<TextView>(R.id.secondaryActionButton).apply {
            setOnClickListener { performTwoFactorAction(false) }
        }
    }

    /**
     * Performs user click on Primary or Secondary action based on [isPrimaryAction].
     */
    private fun performTwoFactorAction(isPrimaryAction: Boolean) {
        val item = twoFactorPresenter
        // The action comes from the holder of the latest presenter; if the presenter or the action
        // is null, the error log names which button was pressed.
        val action = if (isPrimaryAction) {
            item?.holder?.primaryAction
        } else {
            item?.holder?.secondaryAction
        }

        action?.let { launchAction(it) } ?: CommonUtils2.logError(
                (if (isPrimaryAction) "PrimaryAction" else "SecondaryAction") +
                        " in TwoFactor item has been clicked in SecuritySetting screen," +
                        " but related Action is null"
        )
    }

    /**
     * Launch the action that was clicked by user.
     */
    private fun launchAction(action: MenuItemTwoFactorHolder.Action) {
        // Nothing happens if the fragment is no longer attached to an activity.
        val activity = activity ?: return
        // ACTIVATE_VIA_SID starts socket SSO and returns without an intent; any action not listed
        // is logged with its ordinal. A null result from newAuthIntent for GENERATE_CODE throws
        // NullPointerException.
        val intent: Intent = when (action) {
            MenuItemTwoFactorHolder.Action.ACTIVATE_VIA_SID -> {
                SsoAuthenticator.startSocketSso()
                return
            }
            MenuItemTwoFactorHolder.Action.ADD_USER ->
                Intent(activity, LorvaViaEnableUserActivity::class.java)
            MenuItemTwoFactorHolder.Action.GENERATE_CODE ->
                LorvaViaAuthRegistry.newAuthIntent(activity)!!
            MenuItemTwoFactorHolder.Action.RECOVER_UUID ->
                LorvaViaUuidRecoveryActivity.createIntent(activity, true)
            MenuItemTwoFactorHolder.Action.RECOVER_COMMON ->
                LorvaViaRecoveryActivity.createIntent(activity, true)
            else -> {
                CommonUtils2.logError(
                        "Unsupported action is clicked in TwoFactor section in" +
                                " NavMenu. action.ordinal() = ${action.ordinal}"
                )
                return
            }
        }
        // Every launched intent carries "no_collapse" as the string "true", not as a boolean.
        intent.putExtra("no_collapse", "true")
        activity.startActivity(intent)
    }

    /**
     * Opens URL if operation is possible.
     */
    private fun openUrl() {
        // The link text of the latest presenter is used as the FAQ tag; with no presenter or no
        // link, only an error is logged.
        val url = twoFactorPresenter?.linkText
        url?.let {
            LinksUtils2.openFaqByTag(it, 0)
        } ?: CommonUtils2.logError(
                "URL should be opened at TwoFactor item in " +
                        "SecuritySetting, but URL is null"
        )
    }
}
