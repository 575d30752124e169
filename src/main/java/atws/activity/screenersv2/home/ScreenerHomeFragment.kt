/*
 * Shows a screener home screen as a tab strip over a ViewPager2 that only changes page in code,
 * with pages taken from the subscription's state. newInstance puts parcelable params into the
 * arguments, and createSubscription reads them back to build the subscription. Once the view is
 * ready, the fragment binds the views and builds the pager if items already exist. It also starts
 * two collectors that run only while the view is STARTED: one shows or hides content from the
 * pager's request state, and the other hands each state to handleState. handleState shows a
 * snackbar for a saved screener, builds the pager once, and jumps to a selected category.
 */
package atws.activity.screenersv2.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager2.widget.ViewPager2
import atws.activity.base.BaseFragment
import atws.activity.main.RootContainerActivity
import atws.activity.screenersv2.IScreenerPagerItem
import atws.activity.screenersv2.ScreenerPagerAdapter
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import selvetro.request.MetadataLoaderBinder
import screenerhome.ScreenerHomeState
import resources.StringResources
import app.reserved.ToolbarViewModel
import utils.RequestState

class ScreenerHomeFragment : BaseFragment<ScreenerHomeSubscription>(), RootContainerActivity.RootContainerFragment {
    private var _binding: Binding? = null
    private var adapter: ScreenerPagerAdapter? = null
    private val stateObserver = MetadataLoaderBinder(this)
    private lateinit var toolbarSharedViewModel: ToolbarViewModel

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // The provider is scoped to the activity, so this toolbar model is shared with the
        // activity and any other fragment that asks it for the same class.
        toolbarSharedViewModel = ViewModelProvider(requireActivity()).get<ToolbarViewModel>(ToolbarViewModel::class.java)
        getOrCreateSubscription()
    }

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_screener_home, parent, false)

    override fun clearRootView() {
        super.clearRootView()
        // After this runs, the binding getter throws until the next onViewReady.
        _binding = null
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        stateObserver.bind(sub().pager, view)
        _binding = Binding(
            view.requireViewById(R.id.categoryPager),
            view.requireViewById(R.id.categoryTabs)
        )
        val content = view.requireViewById<View>(R.id.content)
        // adapter is never reset in clearRootView, so handleState's adapter == null guard skips a
        // recreated view. This call is what attaches the pager to the new view when items already
        // exist.
        sub().state.value.pagerItems()?.let(::setupPager)
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels the collection when the view drops below STARTED and
            // starts it again on return.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Content is shown only once loading has finished
                sub().pager.getState.collectLatest { pagerState ->
                    content.isVisible = pagerState == RequestState.Finished
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                sub().state.collectLatest { state ->
                    state.handleState()
                }
            }
        }
        toolbarSharedViewModel.apply {
            setActionButtonText(StringResources.getString(R.string.SELVETRO))
            setActionIconResId(R.drawable.ic_delete)
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ScreenerHomeSubscription {
        // A fragment built without newInstance has no params, so creating its subscription throws.
        val params = arguments?.getParcelable<ScreenerHomeSubscription.Params>(ARG_PARAMS)
            ?: throw IllegalArgumentException("Params must be provided for screener home fragment")
        return ScreenerHomeSubscription(key, params = params)
    }

    override fun getTitle(): String = StringResources.getString(R.string.SELVETRO)

    override fun loggerName(): String = "ScreenerHomeFragment"

    /**
     * checkNotNull throws IllegalStateException with this message if the getter is read before
     * onViewReady or after clearRootView.
     */
    private val binding: Binding get() = checkNotNull(_binding) { "Binding is not initialized in ScreenerHomeFragment" }
    private fun sub(): ScreenerHomeSubscription = getSubscription()

    private fun setupPager(items: List<IScreenerPagerItem>) {
        adapter = ScreenerPagerAdapter(this, items)
        binding.screenerPager.adapter = adapter
        // Swiping is off, so pages change only through tab taps or setCurrentItem calls.
        binding.screenerPager.isUserInputEnabled = false
        binding.screenerPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // position indexes the same items list the adapter was built from, so the tabs,
                // the pages and these messages stay aligned.
                sub().showMessage(items[position].name)
            }
        })
        // The two flags are autoRefresh and smoothScroll: tabs are rebuilt when the adapter's data
        // changes, and a tab tap jumps with no scroll animation.
        TabLayoutMediator(binding.screenerTabs, binding.screenerPager, true, false) { tab, position ->
            configureTab(items, tab, position)
        }.attach()
    }

    private fun ScreenerHomeState.handleState() {
        savedScreener()?.run {
            // Results are cleared before the snackbar that links to the saved selvetro tab is
            // shown.
            sub().clearResults()
            // The duration is 5000 ms. The action captures this emission's state, so a click later
            // uses the pager items as they were then.
            Snackbar.make(binding.screenerPager, StringResources.formatString(R.string.X_HAS_BEEN_SAVED, name), 5000)
                .setAction(StringResources.getString(R.string.MY_SELVETRO)) { onMySelvetroClick(this@handleState) }
                .show()
        }
        // The pager is built only on the first state that carries items while no adapter exists.
        pagerItems()?.takeIf { adapter == null }?.let(::setupPager)
        selectedCategory()?.let {
            // The category's position() is used directly as the page index, then clearCriteria
            // runs after the jump.
            binding.screenerPager.setCurrentItem(it.position(), false)
            sub().clearCriteria()
        }
    }

    // Switches to the saved selvetro tab once the pager is set up
    private fun onMySelvetroClick(state: ScreenerHomeState) {
        // Without an adapter the click does nothing, even when the state has items.
        state.pagerItems()?.takeIf { adapter != null }?.also {
            val rootScreenerIndex = it.indexOfFirst {
                it.itemType == IScreenerPagerItem.ItemType.SAVED_SELVETRO
            }
            // indexOfFirst gives -1 when no saved-selvetro item exists, and ViewPager2 clamps
            // that to the first page.
            binding.screenerPager.setCurrentItem(rootScreenerIndex, false)
        }
    }

    class Binding(val screenerPager: ViewPager2, val screenerTabs: TabLayout)

    companion object {
        private const val ARG_PARAMS = "SCREENER_HOME_FRAGMENT_PARAMS"

        fun newInstance(params: ScreenerHomeSubscription.Params) = ScreenerHomeFragment().apply {
            // The params are stored under ARG_PARAMS, the key createSubscription reads.
            arguments = bundleOf(ARG_PARAMS to params)
        }

        private fun configureTab(items: List<IScreenerPagerItem>, tab: TabLayout.Tab, position: Int) {
            val tabView = LayoutInflater
                .from(tab.view.context)
                .inflate(R.layout.tws_tab_item, tab.view, false)
            tab.customView = tabView
            tab.text = items[position].name
        }
    }
}
