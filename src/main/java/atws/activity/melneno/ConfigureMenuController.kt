/*
 * Keeps the configure menu's state in LiveData and routes open and close requests through the
 * state enum's tryOpen and tryClose, which talk to the subscription; the stored state changes only
 * when that call returns true. Every write runs on the UI thread through runOnUiThreadSync.
 * observeFragment passes each change on to the web-driven fragment, handing it this controller
 * rather than the new state value.
 */
package atws.activity.melneno

import androidx.lifecycle.MutableLiveData
import atws.activity.base.BaseFragmentHost
import atws.shared.app.BaseTwsPlatform

class ConfigureMenuController(val subscription: WebDrivenSubscription) {
    fun observeFragment(fragment: BaseFragmentHost) {
        // Returns without observing when fragment4 is not a WebDrivenFragment, so such hosts never
        // hear of state changes.
        val melneno = fragment.getFragment4() as? WebDrivenFragment<*> ?: return
        state.observe(melneno.viewLifecycleOwner) {
            melneno.onConfigureMenuStateChanged(this)
        }
    }

    private val state = MutableLiveData<WebappConfigureMenuState>(WebappConfigureMenuState.CLOSED)

    /**
     * Falls back to CLOSED if the LiveData value is ever null.
     */
    val currentState: WebappConfigureMenuState get() = state.value ?: WebappConfigureMenuState.CLOSED

    val isOpen get() = currentState != WebappConfigureMenuState.CLOSED

    /** The configure menu is open (as isOpen). */
    fun isActive(): Boolean = isOpen

    /** The state of the configure menu (as currentState). */
    fun getState(): WebappConfigureMenuState = currentState

    /**
     * Unlike open and close, this sets the state directly, without asking the subscription first.
     */
    fun setState(configureMenuState: WebappConfigureMenuState) {
        BaseTwsPlatform.runOnUiThreadSync {
            state.value = configureMenuState
        }
    }

    /** The page tells the state of its configure menu. */
    fun update(newState: WebappConfigureMenuState) = setState(newState)

    fun close() {
        BaseTwsPlatform.runOnUiThreadSync {
            // The current state decides how to close: HOME_GENERAL closes only if
            // closeConfigureMenu returns non-null, while the other open states send a cancel and
            // leave the state unchanged.
            if (currentState.tryClose(subscription)) {
                state.value = WebappConfigureMenuState.CLOSED
            }
        }
    }

    fun open(newState: WebappConfigureMenuState) {
        BaseTwsPlatform.runOnUiThreadSync {
            if (newState.tryOpen(subscription)) {
                state.value = newState
            }
        }
    }
}
