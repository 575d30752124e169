/*
 * Base for the account-menu sub-screens. It owns a subscription built from the subclass's menu
 * model and link type, and fills its preference screen through the subclass's addPreferences.
 * onCreatePreferences and refreshLinks both run buildPreferenceScreen before setupClickListeners,
 * because handlers are attached by looking up preferences that must already be inflated. While
 * resumed it listens to the auth store and rebuilds the screen on the UI thread when a change
 * arrives with isConnected true. collectMenuItems and setupItemClickListeners walk the same
 * visible menu items by index.
 */
package atws.activity.navmenu.accountmenu

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.preference.Preference
import atws.activity.config.CommonSettingFragmentWithSubscription
import atws.activity.navmenu.DefaultNavMenu
import atws.activity.navmenu.LinksNavMenuLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.config.SettingsBuilder
import atws.shared.activity.links.LinksHost
import atws.shared.util.BaseUIUtil
import control.AllowedFeatures
import control.ChangeListener
import control.Control
import links.LinkInfo

abstract class AccountMenuSubFragment : CommonSettingFragmentWithSubscription<AccountMenuSubFragmentSubscription>(),
    LinksHost {

    abstract fun createMenuModel(): LinksNavMenuLogic
    abstract fun setupClickListeners()

    abstract fun addPreferences(prefList: ArrayList<SettingsBuilder.PrefHolder>)

    /**
     * The whole menu is skipped when the helper reports it invisible, and so is any null item or
     * item without an id. Each added holder's key is therefore a link id that
     * setupItemClickListeners can find later.
     */
    fun collectMenuItems(statementsAccountMenuList: ArrayList<SettingsBuilder.PrefHolder>) {
        val menu = initSubscription().getHelper()
        if (menu.isVisible()) {
            for (i in 0 until menu.getItemCount()) {
                val item = menu.getItem(i)
                if (item != null && item.id() != null) {
                    statementsAccountMenuList.add(
                        SettingsBuilder.PrefHolder(
                            item.id(),
                            item.header(),
                            DefaultNavMenu.getIndexFor(item.id()),
                            SettingsBuilder.SettingType.TINTED
                        )
                    )
                }
            }
        }
    }

    fun buildPreferenceScreen() {
        // A new screen is created on each call, so a rebuild replaces the old rows instead of
        // adding to them.
        val preferenceScreen = preferenceManager.createPreferenceScreen(preferenceManager.context)
        val preferences = ArrayList<SettingsBuilder.PrefHolder>()
        addPreferences(preferences)
        SettingsBuilder.inflatePreferences(preferenceManager.context, preferenceScreen, preferences)
        this@AccountMenuSubFragment.preferenceScreen = preferenceScreen
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey): AccountMenuSubFragmentSubscription {
        return AccountMenuSubFragmentSubscription(key, createMenuModel(), linkType)
    }

    override fun isLinksViewActive(): Boolean = false

    abstract val linkType: String

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        buildPreferenceScreen()
        setupClickListeners()
    }

    fun setupItemClickListeners() {
        val menu = initSubscription().getHelper()
        if (menu.isVisible()) {
            for (i in 0 until menu.getItemCount()) {
                val item = menu.getItem(i)
                if (item != null && item.id() != null) {
                    findPreference<Preference>(item.id())?.onPreferenceClickListener =
                        Preference.OnPreferenceClickListener { pref -> onMenuItemClicked(menu, item, pref) }
                }
            }
        }
    }

    /**
     * Kept in a field so that onPause removes the same listener instance that onResume added.
     */
    private val connectionListener = ChangeListener({ data, isConnected ->
        onConnectionChanged(this, data, isConnected)
    })

    override fun onPause() {
        Control.getInstance().authStore.removeListener(connectionListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        Control.getInstance().authStore.addListener(connectionListener)
    }

    override fun refreshLinks() {
        // The old screen is cleared before a new one is built and its listeners are attached
        // again.
        preferenceScreen = null
        buildPreferenceScreen()
        setupClickListeners()
    }

    companion object {
        fun onConnectionChanged(fragment: AccountMenuSubFragment, value: AllowedFeatures, isConnected: Boolean) {
            // Only connected events reach a fragment that is at least STARTED; disconnects and
            // stopped fragments are ignored.
            if (isConnected && fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                BaseUIUtil.runOnUiThread { refreshScreen(fragment) }
            }
        }

        private fun refreshScreen(fragment: AccountMenuSubFragment) {
            fragment.refreshLinks()
        }

        fun onMenuItemClicked(menu: LinksNavMenuLogic, item: LinkInfo, pref: Preference): Boolean {
            // The preference is disabled around openLink and enabled again afterwards; returning
            // true marks the click handled.
            pref.isEnabled = false
            menu.openLink(pref.context, item)
            pref.isEnabled = true
            return true
        }
    }
}
