package atws.activity.screenersv2.container

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import atws.activity.base.BaseFragment
import atws.activity.screenersv2.eldero.table.SavedScreenerTableFragment
import atws.activity.screenersv2.home.ScreenerHomeFragment
import atws.activity.screenersv2.home.ScreenerHomeSubscription
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import fragment.tabs.ContainerViewModel

/**
 * The screener screen's main fragment: holds the screener home page (its category and saved
 * selvetro tabs) in its R.id.content frame, opened with the home options of the activity's params,
 * or the saved screener's table that the params or a page ask for.
 */
class ScreenerContainerFragment : BaseFragment<BaseSubscription>() {

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.content }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // A re-created container keeps the child fragment the fragment manager restored.
        if (childFragmentManager.findFragmentById(R.id.content) == null) {
            val params = arguments?.getParcelable<ContainerViewModel.ScreenerContainerParams>(ContainerViewModel.PARAMS)
            val homeParams = params?.homeParams ?: ScreenerHomeSubscription.Params(openMySelvetroTabFirst = false)
            childFragmentManager.beginTransaction()
                .replace(R.id.content, params?.screener?.let { SavedScreenerTableFragment.newInstance(it) } ?: ScreenerHomeFragment.newInstance(homeParams))
                .commit()
        }
        // a page asked for a saved screener's table: it opens over the home page, which Back shows again
        // (Back reaches this container's own pages while it is the screen's primary navigation fragment)
        if (parentFragmentManager.primaryNavigationFragment != this) parentFragmentManager.beginTransaction().setPrimaryNavigationFragment(this).commit()
        val containerViewModel = ViewModelProvider(requireActivity())[ContainerViewModel::class.java]
        containerViewModel.openSavedScreenerTableEvent.observe(viewLifecycleOwner) { screener ->
            if (screener != null) {
                containerViewModel.clearOpenSavedScreenerTableEvent()
                childFragmentManager.beginTransaction().replace(R.id.content, SavedScreenerTableFragment.newInstance(screener)).addToBackStack(null).commit()
            }
        }
    }

    /** The pages have their own subscriptions; the container needs none. */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription =
        BaseSubscription.NULL_SUBSCRIPTION

    override fun getSubscriptionName(): String = "ScreenerContainerFragment"

    companion object {
        fun newInstance(extras: Bundle?): ScreenerContainerFragment = ScreenerContainerFragment().apply { arguments = extras }
    }
}
