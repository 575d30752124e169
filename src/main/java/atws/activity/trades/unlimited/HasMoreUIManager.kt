/*
 * Shows or hides a "more trades" banner under a trade list and sets its text, based on four
 * LiveData sources that are combined into one State. The constructor looks up the container, link
 * text and info views once. observe() wraps the sources in a private MediatorLiveData that
 * recomputes the State whenever any source changes and emits it only when it differs. onChanged
 * then applies the State's visibility flags and text to the views.
 */
package atws.activity.trades.unlimited

import android.text.Html
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import atws.app.R
import atws.shared.ui.component.LinkTextView
import links.LinkInfo
import resources.StringResources

internal class HasMoreUIManager(screen: View, containerId: Int, linkTextViewId: Int, infoViewId: Int,
                                private val m_statementsLinkClickCallback: Runnable, private val linkEnabled: Boolean) {

    /**
     * requireViewById throws if an id is missing, so a wrong layout fails at construction rather
     * than on the first state change.
     */
    private val container: View = screen.requireViewById(containerId)
    private val linkTextView: LinkTextView = container.requireViewById(linkTextViewId)
    private val infoView: View = container.requireViewById(infoViewId)

    private fun onChanged(state: HasMoreLiveData.State) {
        container.visibility = if (state.isVisible) View.VISIBLE else View.GONE
        infoView.visibility = if (state.isInfoVisible) View.VISIBLE else View.GONE
        // Only this state uses HTML text and the statements callback; whether the link actually
        // acts is passed on through linkEnabled.
        if (state === HasMoreLiveData.State.OVERFLOWED_STATEMENTS) {
            linkTextView.text = Html.fromHtml(StringResources.getString(state.textId), 0)
            linkTextView.removeLinkUnderlines()
            linkTextView.setPreClickAction(m_statementsLinkClickCallback, linkEnabled)
        } else {
            // A textId of 0 is the enum default, used by NO_MORE, and means no text, so the view
            // is cleared instead of given 0 as a resource id.
            if (state.textId == 0) {
                linkTextView.text = null
            } else {
                linkTextView.setText(state.textId)
            }
            // Resetting the pre-click action keeps a callback set by an earlier
            // OVERFLOWED_STATEMENTS state from staying active after the state changes.
            linkTextView.setPreClickAction(null, true)
        }
    }

    fun setInfoClickListener(listener: View.OnClickListener) {
        infoView.setOnClickListener(listener)
    }

    fun observe(lifecycleOwner: LifecycleOwner,
                isTradeListOverflowedToObserver: LiveData<Boolean>,
                isTradeListIncompleteToObserve: LiveData<Boolean>,
                filtersToObserve: LiveData<out Set<*>>,
                accountManagementLinkToObserve: LiveData<LinkInfo>) {

        // Each call builds a new mediator and observer, so calling observe twice leaves two
        // observers updating the same views.
        val data = HasMoreLiveData(
                isTradeListOverflowedToObserver,
                isTradeListIncompleteToObserve,
                filtersToObserve,
                accountManagementLinkToObserve
        )
        data.observe(lifecycleOwner, ::onChanged)
    }

    private class HasMoreLiveData(val isTradeListOverflowed: LiveData<Boolean>,
                                  val isTradeListIncomplete: LiveData<Boolean>,
                                  val filters: LiveData<out Set<*>>,
                                  val accountManagementLink: LiveData<LinkInfo>) : MediatorLiveData<HasMoreLiveData.State>() {

        /**
         * isVisible drives the container, textId the link text and isInfoVisible the info view;
         * only INCOMPLETE shows the info view.
         */
        enum class State(val isVisible: Boolean, val textId: Int = 0, val isInfoVisible: Boolean = false) {
            OVERFLOWED(true, R.string.MORE_THAN_10000_TRADES_NO_LINK),
            OVERFLOWED_FILTERED(true, R.string.TRADE_COUNT_UNAVAILABLE),
            OVERFLOWED_STATEMENTS(true, R.string.MORE_THAN_10000_TRADES),
            INCOMPLETE(true, R.string.INCOMPLETE_TRADES, true),
            NO_MORE(false)
        }

        init {
            // Starting at NO_MORE keeps the banner hidden until recalculateState has enough values
            // to pick a real state.
            value = State.NO_MORE
            addSource(isTradeListOverflowed, this::onOverflowChanged)
            addSource(isTradeListIncomplete, this::onIncompleteChanged)
            addSource(filters, this::onFiltersChanged)
            addSource(accountManagementLink, this::onAccountLinkChanged)
        }

        private fun onOverflowChanged(overflowed: Boolean?) {
            recalculateState()
        }

        private fun onIncompleteChanged(incomplete: Boolean?) {
            recalculateState()
        }

        private fun onFiltersChanged(filters: Set<*>?) {
            recalculateState()
        }

        private fun onAccountLinkChanged(accountLink: LinkInfo?) {
            recalculateState()
        }

        // Nothing changes until the overflow, incomplete and filter sources all have values.
        private fun recalculateState() {
            val overflowed = isTradeListOverflowed.value
            val incomplete = isTradeListIncomplete.value
            val filters = this.filters.value
            val filtersEmpty = filters?.isEmpty()
            // The account link is optional: a null link does not block recalculation and only
            // chooses between the two unfiltered overflow states.
            val hasAccountLink = accountManagementLink.value != null

            if (overflowed != null && incomplete != null && filtersEmpty != null) {
                // Overflow outranks incomplete. For example, overflowed=true with filters {x}
                // gives OVERFLOWED_FILTERED whatever the link is. Overflowed=true with empty
                // filters and a link gives OVERFLOWED_STATEMENTS. Overflowed=false with
                // incomplete=true gives INCOMPLETE.
                val newState = if (overflowed) {
                    if (!filtersEmpty) {
                        State.OVERFLOWED_FILTERED
                    } else if (hasAccountLink) {
                        State.OVERFLOWED_STATEMENTS
                    } else {
                        State.OVERFLOWED
                    }
                } else if (incomplete) {
                    State.INCOMPLETE
                } else {
                    State.NO_MORE
                }
                // Skipping an equal value avoids redundant observer calls and view updates when an
                // unrelated source changes.
                if (newState !== value) {
                    value = newState
                }
            }
        }
    }
}
