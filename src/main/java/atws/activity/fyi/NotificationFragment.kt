/*
 * Hosts a tabbed notification center: a ViewPager2 whose pages come from NotificationPagerAdapter,
 * paired with a TabLayout through TabLayoutMediator. The base class asks for the bulletin, push
 * and FYI pages through the create methods. setFyiListener also routes fragments the framework
 * hands back into the matching fields. Bulletin counts arrive through handleBulletin and are shown
 * as a badge on the bulletin tab by refreshTabs. From Android 15, the fragment can also show a
 * dismissible private-space warning banner above the content.
 */
package atws.activity.fyi

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentHost
import atws.activity.base.ToolbarHelper
import atws.activity.bulletin.BulletinDetailsFragment
import atws.activity.config.SettingsActivity
import atws.activity.raltara.TwsPushFragment
import atws.app.R
import atws.shared.activity.config.SettingScreen
import atws.shared.app.BaseTwsPlatform
import atws.shared.bulletin.BulletinsMessageHandler
import atws.shared.fyi.BaseNotificationPagerAdapter
import atws.shared.fyi.NotificationFragmentProvider
import atws.shared.fyi.NotificationMode
import atws.shared.fyi.NotificationPagerAdapter
import atws.shared.persistent.ConfigStorage
import atws.shared.ui.OptionalTextBinder
import atws.shared.util.BaseUIUtil
import app.bulletin.BulletinViewListener
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.nav.AppFacade

class NotificationFragment : BaseNotificationFragment(), NotificationFragmentProvider {
    private var tabLayout: TabLayout? = null
    /**
     * Set when the page is created or when setFyiListener receives an existing instance. Used to
     * report whether the bulletin tab is the selected one.
     */
    private var bulletinFragment: BulletinViewListener? = null
    private var pushFragment: TwsPushFragment? = null
    /** The number of bulletins last reported through handleBulletin. */
    private var bulletinCount = 0

    /**
     * Finds the bulletin tab through the adapter and treats null or -1 as no bulletin page. It
     * keeps one OptionalTextBinder per counter view in the view tag. A count of 3 shows "3", and 0
     * hides the badge.
     */
    private fun updateBulletinCounter() {
        tabLayout?.run {
            val bulletinIndex = pagerAdapter?.getPageIndex(NotificationMode.BULLETIN)
            if (bulletinIndex != null && bulletinIndex != -1) {
                getTabAt(bulletinIndex)?.customView?.findViewById<TextView>(R.id.counter)?.run {
                    val binder = (tag as OptionalTextBinder?) ?: OptionalTextBinder(this)
                    binder.setTextOrHide(if (bulletinCount > 0) bulletinCount.toString() else null)
                    tag = binder
                }
            }
        }
    }

    fun refreshTabs() {
        // Toolbar icons refresh at once. Tab titles and the badge are updated through
        // BaseTwsPlatform.post, and only when a tab layout exists.
        BaseActivity.refreshToolbarIcons(activity)
        val tabLayout = tabLayout ?: return
        BaseTwsPlatform.post {
            val count = tabLayout.tabCount
            for (tabIndex in 0 until count) {
                tabLayout.getTabAt(tabIndex)?.text = this@NotificationFragment.pagerAdapter?.getPageTitle(tabIndex)
            }
            updateBulletinCounter()
        }
    }

    override fun isSearchVisible(): Boolean = false

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.notification_center, parent, false)
        // The banner needs API level 35 (VANILLA_ICE_CREAM) or higher and must not have been
        // closed before. Closing it stores the flag, so it stays hidden on later views.
        val isPrivateSpaceWarningEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && !ConfigStorage.ChartPreferencesHolder.isPrivateSpaceWarningClosed()
        val privateSpaceBanner = rootView.requireViewById<View>(R.id.private_space_warning_banner)
        privateSpaceBanner.visibility = if (isPrivateSpaceWarningEnabled) View.VISIBLE else View.GONE
        if (isPrivateSpaceWarningEnabled) {
            rootView.requireViewById<ImageView>(R.id.close_imageview).setOnClickListener {
                rootView.requireViewById<View>(R.id.private_space_warning_banner).visibility = View.GONE
                ConfigStorage.ChartPreferencesHolder.setPrivateSpaceWarningClosed(true)
            }
        }
        return rootView
    }

    override fun createBulletinFragment(): BaseFragmentHost {
        val fragment = BulletinDetailsFragment()
        fragment.arguments = arguments
        // Starts loading only if the bulletin tab is selected. If the tab layout and adapter are
        // both missing, null equals null and the flag is true.
        fragment.onLoadingChanged(tabLayout?.selectedTabPosition == pagerAdapter?.getPageIndex(NotificationMode.BULLETIN))
        bulletinFragment = fragment
        return fragment
    }

    override fun createPushFragment(): BaseFragmentHost {
        // Unlike the bulletin and FYI pages, which are new on each call, the push fragment is
        // created once and then reused.
        if (pushFragment == null) {
            pushFragment = TwsPushFragment().apply {
                arguments = this@NotificationFragment.arguments
            }
        }
        return pushFragment!!
    }

    override fun createFyiFragment(): BaseFragmentHost {
        return FyiFragment().also {
            it.arguments = arguments
            // Records the new FYI page as fyiListener for the base class.
            fyiListener = it
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        // Assigned before super.onViewReady, so configurePager and refreshTabs find it if they run
        // during base setup.
        tabLayout = view.findViewById(R.id.tabs)
        super.onViewReady(view, savedInstanceState)
    }

    override fun findNavigationViews(accessor: ToolbarHelper): List<View> {
        return accessor.addToolbarToolView(R.drawable.ic_settings, R.id.configure, "config")
    }

    override fun onContentCreated(savedInstanceState: Bundle?) {
        super.onContentCreated(savedInstanceState)
        refreshTabs()
    }

    override fun handleBulletin(bulletinHandler: BulletinsMessageHandler): Boolean {
        // Stores the count before refreshing, so the posted badge update reads the new value.
        // Returns true for every bulletin update.
        bulletinCount = bulletinHandler.count
        refreshTabs()
        return true
    }

    override fun createPagerAdapter(): BaseNotificationPagerAdapter {
        return NotificationPagerAdapter(this@NotificationFragment, this)
    }

    override fun onNavigationAction() {
        SettingsActivity.openSettings(requireActivity(), SettingScreen.NOTIFICATION)
    }

    override fun onRefreshRequested(): Boolean {
        refreshTabs()
        return true
    }

    override fun isDeviceAllowed() = false

    override fun persistNotificationMode(index: Int) {
        super.persistNotificationMode(index)
        // Tells the bulletin page whether the newly selected index is its own tab.
        bulletinFragment?.onLoadingChanged(index == pagerAdapter?.getPageIndex(NotificationMode.BULLETIN))
    }

    override fun setFyiListener(fragment: Fragment?) {
        // Bulletin and push fragments go to their own fields. Any other fragment goes to the base
        // handling.
        when (fragment) {
            is BulletinViewListener -> bulletinFragment = fragment
            is TwsPushFragment -> pushFragment = fragment
            else -> super.setFyiListener(fragment)
        }
    }

    override fun getSubscriptionName(): String {
        return "NotificationFragment"
    }

    override fun configurePager(pager: ViewPager2) {
        tabLayout?.run {
            TabLayoutMediator(this, pager) { tab, position ->
                tab.setCustomView(R.layout.tws_tab_item)
                tab.text = this@NotificationFragment.pagerAdapter?.getPageTitle(position)
                tab.customView?.run {
                    findViewById<TextView>(R.id.counter)?.run {
                        backgroundTintList = BaseUIUtil.getThemeColorStateList(context, R.attr.colorError)
                        setTextColor(BaseUIUtil.getThemeColorStateList(context, R.attr.colorOnError))
                    }
                }
            }.attach()
        }
    }
}
