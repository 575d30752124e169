/*
 * Builds the notification center around a ViewPager2 whose swipe paging is turned off, with
 * ImpactFyiFragment as the page content and a toolbar configure item that opens the FYI settings.
 * createFragment passes on this fragment's own arguments and registers the new page as
 * fyiListener, so the list receives what the notification fragment was started with.
 */
package atws.impact.fyi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import atws.activity.base.BaseFragmentHost
import atws.activity.base.ToolbarHelper
import atws.activity.fyi.BaseNotificationFragment
import atws.app.R
import atws.shared.fyi.BaseNotificationPagerAdapter
import atws.shared.fyi.NotificationPagerAdapter as ImpactNotificationPagerAdapter

class ImpactNotificationFragment : BaseNotificationFragment() {

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.impact_notification_center_fragment, container, false)
    }

    override fun onViewReady(rootView: View, savedInstanceState: Bundle?) {
        super.onViewReady(rootView, savedInstanceState)

        rootView.findViewById<ViewPager2>(R.id.viewpager).apply {
            // Disable swiping between fragments
            isUserInputEnabled = false
        }
    }

    override fun createFragment(): BaseFragmentHost {
        val fragment = ImpactFyiFragment()
        fragment.arguments = arguments
        // Registering the page as fyiListener links the notification fragment to the list it just
        // created.
        fyiListener = fragment
        return fragment
    }

    override fun createPagerAdapter(): BaseNotificationPagerAdapter = ImpactNotificationPagerAdapter(this@ImpactNotificationFragment, this@ImpactNotificationFragment)

    override fun onNavigationAction() {
        // Opens the settings activity with the origin from navigationOrigin and no extra data.
        ImpactFyiSettingsActivity.start(navigationOrigin(), requireContext(), null)
    }

    /**
     * Returns the toolbar views matching the configure icon, the configure id and the key
     * "config".
     */
    override fun findNavigationViews(accessor: ToolbarHelper): List<View> =
        accessor.loadItemsByKey(
            R.drawable.ic_impact_fyi_config,
            R.id.configure,
            "config"
        )
}
