/*
 * Shows the security settings screen: preferences from XML set up through the shared logic, plus a
 * two-factor card built from TwoFactorHelpItem. The card's views are looked up and given click
 * handlers in onViewCreated only when AllowedFeatures.isAlwaysAllowed() is true; otherwise the
 * card and its header are hidden and the view fields stay null. On every resume, bindTwoFactorItem
 * rebuilds the item from the current platform and activation state and fills whichever views are
 * set, then the reconnect-security preference is set up again. onDestroyView clears the view
 * fields so later binds skip views that no longer exist. Clicks go through handleTwoFactorAction
 * to launchTwoFactorAction, which starts the matching flow.
 */
package atws.impact.setting

import atws.activity.navmenu.TwoFactorMenuItem
import atws.activity.navmenu.TwoFactorHelpItem
import app.action.BaseModel
import app.nav.AppFacade
import app.sso.SsoAuthenticator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import AlvoVik.LorvaViaClient
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity
import atws.activity.navmenu.MenuItemTwoFactorHolder
import atws.app.R
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils2
import control.AllowedFeatures
import lorvavia.platform.LorvaViaAuthRegistry
import lorvavia.platform.LorvaViaPlatformAccessor
import login.LoginSettings
import resources.StringResources
import utils.CommonUtils2

class ImpactSecuritySettingFragment : BaseImpactSettingFragment() {

    override val layoutResId: Int
        get() = R.layout.impact_security_setting_fragment

    override fun getSubscriptionName(): String {
        return "ImpactSecuritySettingFragment"
    }

    /**
     * Null until the first bind in onResume, and replaced on each later resume; the click handlers
     * read it to find the current actions and link.
     */
    private var twoFactorItem: TwoFactorMenuItem? = null
    private var iconImageView: ImageView? = null
    private var contentTextView: LinkTextView? = null
    private var primaryActionButton: TextView? = null
    private var secondaryActionButton: TextView? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        addPreferencesFromResource(R.xml.impact_setting_security)
        m_logic.run {
            setupAllowScreenshots()
            setupReconnectSecurity(this@ImpactSecuritySettingFragment)
            setupExpressLogin()
            setupPrivacyMode()
            setupSslPreference()
        }

        // The save-username preference stays only when saving usernames is not restricted and at
        // least one of usernameSaveDisabled or autoLoginDisabled is true. For example, with no
        // restriction and both false, it is removed; with no restriction and autoLoginDisabled
        // true, it stays.
        if (AllowedFeatures.isSaveUsernameRestricted() || !(LoginSettings.instance().usernameSaveDisabled() || LoginSettings.instance().autoLoginDisabled())) {
            removePreference("SAVE_USERNAME")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (AllowedFeatures.isAlwaysAllowed()) {
            setupTwoFactorItem(view)
        } else {
            BaseUIUtil.setVisibleOrGone(view.findViewById(R.id.twoFactorHeader), false)
            BaseUIUtil.setVisibleOrGone(view.findViewById(R.id.ib_key_two_factor), false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Binding runs before the refresh; when the card was hidden, the view fields are null and
        // the bind only rebuilds twoFactorItem.
        requireContext().let { context ->
            bindTwoFactorItem(context)
            refreshTwoFactorItem()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    private fun setupTwoFactorItem(view: View) {
        // The constraints come from a separate layout and are applied to the card container before
        // its children are looked up.
        setupTwoFactorViewConstraints(view)
        view.apply {
            iconImageView = findViewById(R.id.iconImageView)
            contentTextView = findViewById<LinkTextView?>(R.id.contentTextView).apply {
                // Taps on the text open the item's link through openTwoFactorUrl.
                this!!.setPreClickAction({ openTwoFactorUrl() }, true)
            }
            primaryActionButton = findViewById<TextView?>(R.id.primaryActionButton).apply {
                this!!.setOnClickListener {
                    handleTwoFactorAction(true)
                }
            }
            secondaryActionButton = findViewById<TextView?>(R.id.secondaryActionButton).apply {
                this!!.setOnClickListener {
                    handleTwoFactorAction(false)
                }
            }
        }
    }

    private fun handleTwoFactorAction(primary: Boolean) {
        // Picks the primary or secondary action from the current holder; when the item or that
        // action is null, the click is only logged.
        val holder = twoFactorItem?.holder
        (if (primary) holder?.primaryAction else holder?.secondaryAction)?.let {
            launchTwoFactorAction(it)
        } ?: CommonUtils2.logError("${if (primary) "PrimaryAction" else "SecondaryAction"} in TwoFactor item has been clicked in SecuritySetting screen, but related Action is null")
    }

    private fun launchTwoFactorAction(action: MenuItemTwoFactorHolder.Action) {
        // Does nothing when the fragment is detached. ACTIVATE_VIA_SID starts a socket SSO and
        // returns without an intent, and unsupported actions are logged and return. Every other
        // case yields an intent that gets the no_collapse extra before it is started.
        activity?.let { activity ->
            (when (action) {
                MenuItemTwoFactorHolder.Action.ACTIVATE_VIA_SID -> {
                    SsoAuthenticator.startSocketSso()
                    return
                }
                MenuItemTwoFactorHolder.Action.ADD_USER -> Intent(activity, LorvaViaEnableUserActivity::class.java)
                MenuItemTwoFactorHolder.Action.GENERATE_CODE -> LorvaViaAuthRegistry.newAuthIntent(activity)!!
                MenuItemTwoFactorHolder.Action.RECOVER_UUID -> LorvaViaUuidRecoveryActivity.createIntent(activity, true)
                MenuItemTwoFactorHolder.Action.RECOVER_COMMON -> LorvaViaRecoveryActivity.createIntent(activity, true)
                else -> {
                    CommonUtils2.logError("Unsupported action is clicked in TwoFactor section in NavMenu. action.ordinal() = ${action.ordinal}")
                    return
                }
            }).apply {
                // The extra is stored as the string "true", so a receiver must read it as a
                // string, not a boolean.
                putExtra("no_collapse", "true")
                activity.startActivity(this)
            }
        }
    }


    private fun openTwoFactorUrl() {
        // The item's linkText is used as the FAQ tag, with 0 passed as the header resource.
        twoFactorItem?.linkText?.let {
            LinksUtils2.openFaqByTag(it, 0)
        } ?: CommonUtils2.logError("URL should be opened at TwoFactor item in SecuritySetting, but URL is null")
    }

    private fun setupTwoFactorViewConstraints(view: View) {
        ConstraintSet().apply {
            load(view.context, R.layout.nav_menu_item_twofactor_constraints)
            applyTo(view.findViewById<ConstraintLayout?>(R.id.ib_key_two_factor))
        }
    }

    private fun clearViews() {
        // Only view references are dropped; twoFactorItem stays and is replaced on the next
        // resume.
        iconImageView = null
        contentTextView = null
        primaryActionButton = null
        secondaryActionButton = null
    }

    private fun bindTwoFactorItem(context: Context) {
        // Every input is read fresh on each call, so the card reflects activation changes made
        // while the screen was paused.
        val mobileOrders = BaseModel.isBusy()
        val platformAccess = LorvaViaPlatformAccessor(AppFacade.getPlatformAccess().platform)
        val isAppActivated = LorvaViaClient.isAppActivatedLite2(mobileOrders, platformAccess)
        val twoFactorItemTitle = StringResources.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE)
        val twoFactorItemShortTitle = StringResources.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE_SHORT)
        val holder = MenuItemTwoFactorHolder(
            platformAccess,
            mobileOrders,
            isAppActivated,
            twoFactorItemTitle,
            shortCaption = twoFactorItemShortTitle
        )
        // Each view is filled only if it is set, so this works when the card was never set up and
        // after clearViews. The secondary button shows titleId when it is nonzero and is hidden
        // otherwise.
        twoFactorItem = TwoFactorHelpItem(context, holder).apply {
            iconImageView?.let {
                it.setImageResource(icon)
                it.imageTintList = iconTint
            }
            contentTextView?.let {
                it.text = title
                it.removeLinkUnderlines()
            }
            primaryActionButton?.let {
                it.text = action
            }
            secondaryActionButton?.let {
                if (titleId != 0) {
                    it.setText(titleId)
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
            }
        }
    }

    fun refreshTwoFactorItem() {
        // Refreshes the reconnect security item on every resume.
        m_logic?.run {
            setupReconnectSecurity(this@ImpactSecuritySettingFragment)
        }
    }

}
