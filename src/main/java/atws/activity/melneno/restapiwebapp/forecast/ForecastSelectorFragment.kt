/*
 * Shows one of two forecast container screens, chosen by the version that ForecastVersions
 * reports. The view model holds that version in a state flow and, as a polling view model, resets
 * it on each refresh. The fragment collects the flow while its view is at least started and swaps
 * in the matching container whenever the value changes.
 */
package atws.activity.melneno.restapiwebapp.forecast

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import atws.activity.base.ActionMarker
import atws.activity.melneno.restapiwebapp.forecast.v2.ImpactForecastMarkets2ContainerFragment
import atws.fragment.selector.BaseSelectorFragment
import atws.impact.forecast.ImpactForecastContainerFragment
import atws.shared.web.ForecastVersions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import utils.FeaturesHelper

class ForecastSelectorFragment : BaseSelectorFragment<ForecastSelectorFragment.ForecastSelectorViewModel>(), ActionMarker {
    override fun getSubscriptionName(): String =
        "ForecastSelectorFragment"

    override fun getTitle(): String =
        FeaturesHelper.ABStrings.ForecastTraderLabels.FORECASTS_LABEL.get()

    override fun shouldRetainInstance(): Boolean = true

    override fun createViewModel(): ForecastSelectorViewModel =
        ViewModelProvider(this)[ForecastSelectorViewModel::class.java]

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts on return. The state
            // flow then replays its current value, so changeFragment is called again.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.versions.collectLatest { versions ->
                    val fragment: Fragment =
                        when (versions) {
                            ForecastVersions.V1 -> ImpactForecastContainerFragment().apply { arguments = Bundle() }
                            ForecastVersions.V2 -> ImpactForecastMarkets2ContainerFragment().apply { arguments = Bundle() }
                        }
                    changeFragment(fragment, versions.id)
                }
            }
        }
    }

    class ForecastSelectorViewModel : BaseSelectorFragment.SelectorViewModel() {
        val versions = MutableStateFlow(ForecastVersions.version())
        override fun isPolling(): Boolean = true

        override fun refresh() {
            // Setting an equal value emits nothing, because a state flow drops duplicates, so the
            // container is replaced only when the version actually differs.
            versions.value = ForecastVersions.version()
        }
    }
}
