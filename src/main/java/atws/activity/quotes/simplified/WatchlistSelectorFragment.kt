/*
 * Hosts one watchlist fragment out of four types, picked from the app type, the simplified
 * watchlist feature flag and a user preview setting. WatchlistViewModel keeps the chosen type in a
 * StateFlow seeded from WatchlistFragmentType.current, and refresh() recomputes it. While the view
 * is at least STARTED the fragment collects that flow and hands each type's new fragment and id to
 * changeFragment, and before each switch the watchlist page index argument is removed.
 */
package atws.activity.quotes.simplified

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.quotes.QuotesSubscription
import atws.activity.base.BaseFragment
import atws.activity.quotes.QuotesFragment
import atws.fragment.selector.BaseSelectorFragment
import atws.impact.quotes.ImpactQuotesFragment
import atws.shared.persistent.UserPersistentStorage
import control.AppType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import utils.FeaturesHelper

class WatchlistSelectorFragment : BaseSelectorFragment<WatchlistSelectorFragment.WatchlistViewModel>() {

    override fun createViewModel() = ViewModelProvider(this)[WatchlistViewModel::class.java]

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A StateFlow hands its current value to each new collector, so every restart of
                // the STARTED block calls changeFragment again with the same type.
                viewModel.watchlistTypeFlow.collectLatest { it: WatchlistFragmentType ->
                    changeFragment(it.noArgFragment(), it.id)
                }
            }
        }
    }

    override fun onBeforeFragmentChange() { // the page index argument is dropped before the fragment is switched
        super.onBeforeFragmentChange()
        arguments?.remove("atws.form.quotes.watchlist_page_index")
    }

    class WatchlistViewModel : BaseSelectorFragment.SelectorViewModel() {
        /**
         * Computed once when the view model is created; it only changes when refresh() is called.
         */
        private val watchlistType = MutableStateFlow(WatchlistFragmentType.current)

        val watchlistTypeFlow: StateFlow<WatchlistFragmentType>
            get() = watchlistType

        public override fun refresh() {
            // Assigning an equal type emits nothing, so the fragment is swapped only when the
            // computed type differs.
            watchlistType.value = WatchlistFragmentType.current
        }

    }

    override fun getSubscriptionName() = "WatchlistSelectorFragment"

    companion object {
        @JvmStatic
        fun newInstance() = WatchlistSelectorFragment()
    }

    @Suppress("EnumEntryName") enum class WatchlistFragmentType(val id: String) {
        ATWS_TABLE("ATWS_TABLE") {
            override fun noArgFragment() = QuotesFragment()
            override fun fragmentClass() = QuotesFragment::class.java
        },
        /**
         * Builds the same QuotesFragment as ATWS_TABLE and differs only in its id.
         */
        ATWS_TABLE_WITH_SIMPLIFIED_AB("ATWS_TABLE_WITH_SIMPLIFIED_AB") {
            override fun noArgFragment() = QuotesFragment()
            override fun fragmentClass() = QuotesFragment::class.java
        },
        IMPACT_TABLE_BASED("IMPACT_TABLE_BASED") {
            override fun noArgFragment() = ImpactQuotesFragment<QuotesSubscription>()
            override fun fragmentClass() = ImpactQuotesFragment::class.java
        },
        SIMPLIFIED("SIMPLIFIED") {
            override fun noArgFragment() = SimplifiedWatchlistFragment.newInstance()
            override fun fragmentClass() = SimplifiedWatchlistFragment::class.java
        };

        abstract fun noArgFragment(): BaseFragment<*>
        @Suppress("CAST_NEVER_SUCCEEDS") abstract fun fragmentClass(): Class<*>

        companion object {
            @JvmStatic
            val current
                get() = when (AppType.currentApp()) {
                    // Global trader gets SIMPLIFIED only with the feature flag on; impact and HSBC
                    // always get the impact table.
                    AppType.GLOBAL_TRADER -> if (FeaturesHelper.instance().simplifiedWatchLists()) SIMPLIFIED else IMPACT_TABLE_BASED
                    AppType.IMPACT, AppType.HSBC -> IMPACT_TABLE_BASED
                    AppType.ATWS -> {
                        val simpWatchlist = FeaturesHelper.instance().simplifiedWatchLists()
                        // A null storage instance counts as preview off. With the flag on, ATWS
                        // picks ATWS_TABLE_WITH_SIMPLIFIED_AB when preview is on and SIMPLIFIED
                        // otherwise.
                        val showPreviewFeature = UserPersistentStorage.instance().let { it != null && it.previewSimplifiedWatchList() }
                        if (simpWatchlist.not()) ATWS_TABLE // the preview flag is ignored while simplified watchlists are disabled
                        else if (showPreviewFeature) ATWS_TABLE_WITH_SIMPLIFIED_AB
                        else SIMPLIFIED
                    }
                }
        }

    }


}
