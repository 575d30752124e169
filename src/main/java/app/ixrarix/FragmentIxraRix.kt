/*
 * Shows the toasts and screen dismissals carried by an IxraRixSubscriptionLogic view state on a
 * fragment's screen. observe collects the state on the fragment's view lifecycle while it is at
 * least STARTED. Each toast or dismiss event is cleared on the logic before it is acted on, so
 * each is handled once.
 */
package app.ixrarix

import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Helper class to move across Fragment boilerplate code out of the Fragments
 */
class FragmentIxraRix(
    private val fragment: Fragment,
    private val listener: ExpiryScreenDismissListener
) {
    fun observe(ixraRixSubscriptionLogic: IxraRixSubscriptionLogic) {
        // Reading viewLifecycleOwner throws while the fragment has no view, so observe must be
        // called once the view exists.
        val viewLifecycleOwner = fragment.viewLifecycleOwner
        viewLifecycleOwner.lifecycleScope.launch {
            // never collect underneath view state when inactive
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                ixraRixSubscriptionLogic.viewState.collectLatest { viewState ->
                    viewState.showToastEvent?.run {
                        // Clearing first means a redelivered state carries no toast, so it is not
                        // shown again.
                        ixraRixSubscriptionLogic.clearToastEvent()
                        Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_SHORT).show()
                    }

                    viewState.dismissScreenEvent?.run {
                        ixraRixSubscriptionLogic.clearDismissEvent()
                        listener.onScreenDismiss()
                    }
                }
            }
        }
    }

    /**
     * Receives the dismiss request, which checkExpiry raises when every record is expired.
     */
    interface ExpiryScreenDismissListener {
        fun onScreenDismiss()
    }
}
