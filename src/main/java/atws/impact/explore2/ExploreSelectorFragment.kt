/*
 * Chooses between the original Explore container and the Explore 2 container and keeps that choice
 * current while the view is started. The view model holds the resolved version in a StateFlow,
 * sets it at creation and resolves it again on each refresh(). The fragment collects the flow and
 * swaps in the matching container, using the version id as the fragment key.
 */
package atws.impact.explore2

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import atws.activity.base.ActionMarker
import atws.app.R
import atws.fragment.selector.BaseSelectorFragment
import atws.impact.explore.ExploreContainerFragment
import atws.shared.web.WebAppParams
import resources.StringResources
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import utils.FeaturesHelper
import melneno.RestWebAppDescriptor
import melneno.RestWebAppName

class ExploreSelectorFragment :
    BaseSelectorFragment<ExploreSelectorFragment.ExploreSelectorViewModel>(), ActionMarker {

    override fun shouldRetainInstance(): Boolean = true

    override fun createViewModel(): ExploreSelectorViewModel =
        ViewModelProvider(this).get(ExploreSelectorViewModel::class.java)

    override fun getTitle(): String? = StringResources.getString(R.string.IMPACT_EXPLORE_)

    /**
     * A child's callback decides first, and the base rule applies only when there is no child
     * callback.
     */
    override fun isDrawerAllowed(): Boolean {
        return getChildCallback()?.isDrawerAllowed() ?: super.isDrawerAllowed()
    }

    override fun getSubscriptionName(): String = "ExploreSelectorFragment"

    override fun onViewReady(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewReady(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A StateFlow emits only changed values, but each return to STARTED restarts
                // collection and delivers the current value again. As a result, changeFragment can
                // be called again with the same id.
                viewModel.versionState.collectLatest { version ->
                    val f =
                            when (version) {
                                ExploreVersions.V1 -> {
                                    ExploreContainerFragment().also {
                                        it.arguments =
                                                Bundle().apply {
                                                    // V1 gets URL data with the relative URL "explore",
                                                    // while V2 gets an empty Bundle.
                                                    putParcelable(
                                                            "atws.activity.webapp.url.data",
                                                            WebAppParams().setRelUrl("explore")
                                                    )
                                                }
                                    }
                                }

                                ExploreVersions.V2 -> ImpactExplore2ContainerFragment().also {
                                    it.arguments = Bundle()
                                }
                            }
                    changeFragment(f, version.id)
                }
            }
        }
    }

    enum class ExploreVersions(val id: String) {
        V1("V1"),
        V2("V2");

        companion object {
            fun resolve(): ExploreVersions {
                // Both conditions must hold for V2. For example, with the feature enabled but no
                // EXPLORE2 descriptor registered, the result is V1.
                return if (RestWebAppDescriptor.byName(RestWebAppName.EXPLORE2) != null &&
                    FeaturesHelper.getInstance().isExplore2Enabled()
                ) {
                    V2
                } else {
                    V1
                }
            }
        }
    }

    /**
     * isPolling() returns true, and refresh() resolves the version again, which is how a changed
     * flag or descriptor reaches the collector.
     */
    class ExploreSelectorViewModel() : BaseSelectorFragment.SelectorViewModel() {
        val versionState: MutableStateFlow<ExploreVersions> =
            MutableStateFlow(ExploreVersions.resolve())

        override fun isPolling(): Boolean = true

        override fun refresh() {
            versionState.value = ExploreVersions.resolve()
        }
    }
}
