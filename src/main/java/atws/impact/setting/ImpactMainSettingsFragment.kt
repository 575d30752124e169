/*
 * Hosts the top-level settings list, a RecyclerView driven by ImpactSettingsAdapter with this
 * fragment as its open-setting listener. A tap arrives in openSpecificSettingScreen, which maps
 * the setting type id to a navigation action, a new activity or an SSO flow. The fragment also
 * remembers whether the collapsing toolbar was expanded: the state is captured on refresh and in
 * saveState, read back from the saved Bundle when the content view is built, and reapplied with
 * animation on resume. It opens no data subscription of its own.
 */
package atws.impact.setting

import settings.ImpactSettingsAdapter
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.nav.AppFacade
import app.sso.SsoAuthenticator
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragment
import atws.activity.config.SettingsAdapter
import atws.activity.trades.TradingSettingsActivity
import atws.activity.melneno.restapiwebapp.news2.NewsLanguageSettingsActivity
import atws.app.R
import atws.impact.fyi.ImpactFyiSettingsActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.config.SettingScreen
import resources.StringResources
import ssoserver.SsoAction

class ImpactMainSettingsFragment : BaseFragment<BaseSubscription>(), SettingsAdapter.OpenSettingListener {

    lateinit var m_recyclerView: RecyclerView
    /**
     * Defaults to true, so the toolbar opens expanded when nothing was captured or saved.
     */
    private var toolbarExpanded = true

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {

    }

    override fun onRefreshed() {
        super.onRefreshed()
        // Falls back to expanded when there is no activity or no collapsing layout.
        toolbarExpanded = baseActivity?.collapsingLayout?.isExpanded ?: true
    }

    override fun createContentView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.impact_main_settings_fragment, container, false).apply {
            m_recyclerView = findViewById<RecyclerView>(R.id.settings).apply {
                adapter = ImpactSettingsAdapter(this@ImpactMainSettingsFragment)
                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                    setDrawable(AppCompatResources.getDrawable(context, R.drawable.impact_preference_list_divider)!!)
                })
            }
            if (savedInstanceState != null) {
                // The key must match the one written in saveState; a missing key also yields true.
                toolbarExpanded = savedInstanceState.getBoolean("toolbar_expanded", true)
            }
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Reapplies the last captured state with animation, so the toolbar shows what was
        // remembered rather than whatever state the activity last had.
        baseActivity?.collapsingLayout?.setExpanded(toolbarExpanded, true)
    }

    override fun openSpecificSettingScreen(
        context: Context,
        settingTypeId: String,
        animated: Boolean,
        extras: Bundle?
    ) {
        val navController = NavHostFragment.findNavController(this)
        // Acts only while the main list is the current destination: the navigate actions below
        // start from it, and once one navigation has begun, a second tap on the old list is
        // ignored instead of resolving an action from the wrong destination.
        if (navController.currentDestination?.id == R.id.impact_main_settings) {
            // Targets fall into three kinds: destinations in the same nav graph, separate
            // activities, and SSO flows opened through SsoAuthenticator. Any screen not handled
            // here throws IllegalArgumentException.
            when (SettingScreen.fromTypeId(settingTypeId)) {
                SettingScreen.IMPACT_DISPLAY -> navController.navigate(R.id.action_impact_main_settings_to_impact_setting_display)
                SettingScreen.IMPACT_SECURITY -> navController.navigate(R.id.action_impact_main_settings_to_impact_setting_security)
                SettingScreen.IMPACT_LOCALIZATION -> navController.navigate(R.id.action_impact_main_settings_to_impact_setting_localization)
                // These activity?.let branches start nothing when the fragment is detached.
                SettingScreen.IMPACT_LENS -> activity?.let { activity ->
                    activity.startActivity(AppFacade.getSsoIntents().createIntent(activity))
                }
                SettingScreen.IMPACT_FINANCIAL_PREF -> activity?.let { activity ->
                    activity.startActivity(AppFacade.getSsoIntents().createAlternateIntent(activity))
                }
                SettingScreen.IMPACT_ADVANCED -> navController.navigate(R.id.action_impact_main_settings_to_advanced_settings)
                SettingScreen.IMPACT_ACCOUNT -> SsoAuthenticator.openSsoByType(context, SsoAction.ACCOUNT_SETTINGS)
                SettingScreen.IMPACT_USER -> SsoAuthenticator.openSsoByType(context, SsoAction.USER_SETTINGS)
                // requireActivity throws when detached, unlike the activity?.let branches, and the
                // cast requires the host to be a BaseActivity.
                SettingScreen.TRADING_PRESETS -> TradingSettingsActivity.startWithTitle(requireActivity() as BaseActivity, StringResources.getString(R.string.TRADING_PRESETS))
                SettingScreen.IMPACT_NOTIFICATIONS -> ImpactFyiSettingsActivity.start(table, requireContext(), null)
                SettingScreen.IMPACT_NEWS_LANGUAGE -> activity?.let { activity ->
                    activity.startActivity(NewsLanguageSettingsActivity.createIntent(activity))
                }
                else -> throw IllegalArgumentException("$settingTypeId does not exist.")
            }
        }
    }

    override fun saveState(outState: Bundle) {
        super.saveState(outState)
        // Writes nothing when there is no collapsing layout, and the read in createContentView
        // then falls back to true.
        baseActivity?.collapsingLayout?.let {
            outState.putBoolean("toolbar_expanded", it.isExpanded)
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
        // This screen needs no data feed, so the shared null subscription is returned.
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun getSubscriptionName(): String {
        return "ImpactMainSettingsFragment"
    }

}
