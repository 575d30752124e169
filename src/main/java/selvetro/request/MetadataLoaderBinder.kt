/*
 * Connects the state flow of a ScannerMetadataRequest to a loader area in a fragment's view. The
 * area shows a progress bar while the request is Ongoing and an error view with a retry action
 * when it Failed. Collection is tied to the fragment's view lifecycle, not to the fragment itself.
 */
package selvetro.request

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import atws.app.R
import atws.shared.ui.RequestStateViewHolder
import atws.shared.ui.RequestStateViewHolderBindParams
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import utils.RequestState

internal class MetadataLoaderBinder(private val fragment: Fragment) {

    fun bind(subscriptionLogic: ScannerMetadataRequest, view: View) {
        val subscriptionGroup = view.requireViewById<ViewGroup>(R.id.metadataLoaderViewHolder)
        val requestErrorView = RequestStateViewHolder(subscriptionGroup.requireViewById(R.id.requestStateViewHolder))
        val progressBar = subscriptionGroup.requireViewById<ProgressBar>(R.id.progressBar)
        val viewLifecycleOwner = fragment.viewLifecycleOwner
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels collection when the view drops below STARTED and starts it
            // again on return. The StateFlow then hands the current state to the new collector
            // right away.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscriptionLogic.getState.collectLatest { state ->
                    val isFailed = state == RequestState.Failed
                    val isOngoing = state == RequestState.Ongoing
                    // The loader area is shown while loading and when loading failed
                    subscriptionGroup.isVisible = isFailed || isOngoing
                    requestErrorView.setVisible(isFailed)
                    // Retry calls restart. restart resets every part to Queued under a new request
                    // id before loading again.
                    requestErrorView.bind(RequestStateViewHolderBindParams.createWithRetry(view.context) { subscriptionLogic.restart() })
                    progressBar.isVisible = isOngoing
                }
            }
        }
    }
}
