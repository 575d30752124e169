/*
 * Drives an empty-state panel for the trades list by merging five LiveData streams into one
 * snapshot: request state, total trade count, filtered trades, account-management link and
 * hidden-filters flag. For each snapshot it picks the image and the message, and decides which of
 * the retry, account-management, SSO and reset-filters views to show. The snapshot is rebuilt
 * whenever any source emits, so the panel reflects the latest value of every stream. Callers bind
 * it with observe and wire clicks through the four setters. All views are looked up once in the
 * constructor, so every ID must exist or requireViewById throws.
 */
package atws.activity.trades.unlimited

import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.IdRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import atws.app.R
import links.LinkInfo
import utils.PrefixedLogger2

class NoResultUIManager(
    container: View,
    @IdRes containerId: Int,
    @IdRes imageViewId: Int,
    @IdRes messageViewId: Int,
    @IdRes retryButtonId: Int,
    @IdRes accountManagementLinkViewId: Int,
    @IdRes ssoViewId: Int,
    @IdRes resetFiltersViewId: Int
) {

    /**
     * Every source change calls publish, which reads the current value of all five sources, so the
     * order in which they emit does not matter. As a MediatorLiveData it only listens to its
     * sources while it has an active observer.
     */
    private class NoResultMediator(
        private val requestStateSource: LiveData<UnlimitedTradesSubscription.RequestState>,
        private val allTradesNumSource: LiveData<Int>,
        private val filteredTradesSource: LiveData<List<Any>>,
        private val accountManagementLinkSource: LiveData<LinkInfo>,
        private val hiddenFiltersSource: LiveData<Boolean>
    ) : MediatorLiveData<NoResultValue>() {
        init {
            addSource(requestStateSource) {
                publish()
            }
            addSource(allTradesNumSource) {
                publish()
            }
            addSource(filteredTradesSource) {
                publish()
            }
            addSource(accountManagementLinkSource) {
                publish()
            }
            addSource(hiddenFiltersSource) {
                publish()
            }
        }

        /**
         * The request state and total count are read with !!, so both sources must already hold a
         * value whenever any source emits, or a NullPointerException is thrown. A null filtered
         * list becomes Int.MIN_VALUE, which lands in the filteredTradesCount <= 0 case: with 12
         * total trades, a null list and no hidden filters, the selected-filters message and the
         * reset view are shown.
         */
        private fun publish() {
            val requestState: UnlimitedTradesSubscription.RequestState = requestStateSource.value!!
            val allTradesNum: Int = allTradesNumSource.value!!
            val filteredTradesCount: Int = filteredTradesSource.value?.size ?: Int.MIN_VALUE
            // Only the presence of a link matters here; the LinkInfo itself is not kept.
            val hasAccountManagementLink: Boolean = accountManagementLinkSource.value != null

            // The hidden-filters stream is passed as the LiveData itself rather than its value, so
            // onChanged reads whatever it holds at render time.
            value = NoResultValue(
                requestState = requestState,
                allTradesNum = allTradesNum,
                filteredTradesCount = filteredTradesCount,
                hasAccountManagementLink = hasAccountManagementLink,
                hiddenFiltersInvolved = hiddenFiltersSource
            )
        }
    }

    /**
     * A new instance is built on every source change, and nothing is compared or reused between
     * emissions.
     */
    private class NoResultValue(
        val requestState: UnlimitedTradesSubscription.RequestState,
        val allTradesNum: Int,
        val filteredTradesCount: Int,
        val hasAccountManagementLink: Boolean,
        val hiddenFiltersInvolved: LiveData<Boolean>
    )

    private val logger = PrefixedLogger2("NoResultUIManager")

    /**
     * Parent of all the panel's views; its visibility alone shows or hides the whole empty state.
     */
    private val noResultView: View = container.requireViewById(containerId)

    /**
     * Child views are looked up inside noResultView, not in the outer container.
     */
    private val imageView: ImageView = noResultView.requireViewById(imageViewId)
    private val messageView: TextView = noResultView.requireViewById(messageViewId)
    private val retryButton: Button = noResultView.requireViewById(retryButtonId)
    private val accountManagementLinkView: View = noResultView.requireViewById(accountManagementLinkViewId)
    private val ssoView: View = noResultView.requireViewById(ssoViewId)
    private val resetFiltersView: View = noResultView.requireViewById(resetFiltersViewId)

    /**
     * Each call builds a new mediator and adds an observer tied to lifecycleOwner, so repeated
     * calls register more observers, and every change is rendered once per observer.
     */
    fun observe(
        lifecycleOwner: LifecycleOwner,
        requestStateToObserve: LiveData<UnlimitedTradesSubscription.RequestState>,
        allTradesNumToObserve: LiveData<Int>,
        filteredTradesToObserve: LiveData<List<Any>>,
        accountManagementLinkToObserve: LiveData<LinkInfo>,
        hiddenFiltersInvolved: LiveData<Boolean>
    ) {
        NoResultMediator(
            requestStateSource = requestStateToObserve,
            allTradesNumSource = allTradesNumToObserve,
            filteredTradesSource = filteredTradesToObserve,
            accountManagementLinkSource = accountManagementLinkToObserve,
            hiddenFiltersSource = hiddenFiltersInvolved
        ).observe(lifecycleOwner) {
            onChanged(it)
        }
    }

    /**
     * Each visible state sets the visibility of every child view itself, so nothing carries over
     * from the previous state. IDLE and the in-progress states only hide the panel and leave the
     * children as they were.
     */
    private fun onChanged(value: NoResultValue) {
        when (value.requestState) {
            UnlimitedTradesSubscription.RequestState.IDLE -> noResultView.visibility = View.GONE

            // The retry button is reused with a different label, so the retry listener also
            // handles this action.
            UnlimitedTradesSubscription.RequestState.MIDNIGHT -> {
                logger.log("onChanged(RequestState.MIDNIGHT)")
                noResultView.visibility = View.VISIBLE

                setImageFromAttribute(R.attr.ic_search_refresh)
                messageView.setText(R.string.TRADES_V2_MIDNIGHT_MESSAGE)
                retryButton.setText(R.string.TRADES_V2_MIDNIGHT_ACTION)
                retryButton.visibility = View.VISIBLE
                accountManagementLinkView.visibility = View.GONE
                ssoView.visibility = View.GONE
                resetFiltersView.visibility = View.GONE
            }

            // The panel is hidden while loading; LoadingIndicatorManager shows its indicator for
            // the same two states.
            UnlimitedTradesSubscription.RequestState.IN_PROGRESS_SHORT,
            UnlimitedTradesSubscription.RequestState.IN_PROGRESS_LONG -> {
                logger.log("onChanged(RequestState.IN_PROGRESS_SHORT/LONG)")
                noResultView.visibility = View.GONE
            }

            // The panel is made visible first, then hidden again in the last branch when trades
            // remain after filtering.
            UnlimitedTradesSubscription.RequestState.SUCCEEDED -> {
                logger.log("onChanged(RequestState.SUCCEEDED)")
                noResultView.visibility = View.VISIBLE

                setImageFromAttribute(R.attr.no_results)
                retryButton.visibility = View.GONE
                accountManagementLinkView.visibility =
                    if (value.hasAccountManagementLink) View.VISIBLE else View.GONE
                ssoView.visibility = View.GONE

                // With no trades at all, the message depends only on the hidden-filters flag, and
                // reset filters stays hidden either way. The == true checks below treat a null
                // flag like false.
                if (value.allTradesNum <= 0) {
                    if (value.hiddenFiltersInvolved.value == true) {
                        messageView.setText(R.string.NO_TRADES_TO_SHOW)
                        resetFiltersView.visibility = View.GONE
                    } else {
                        messageView.setText(R.string.NO_TRADES_TO_SHOW_FOR_SELECTED_DATE_RANGE)
                        resetFiltersView.visibility = View.GONE
                    }
                } else if (value.filteredTradesCount <= 0) {
                    // Some trades exist but none pass the filters. Reset filters is offered only
                    // without hidden filters: 5 total, 0 filtered and flag false show the
                    // selected-filters message plus the reset view.
                    if (value.hiddenFiltersInvolved.value == true) {
                        messageView.setText(R.string.NO_TRADES_TO_SHOW)
                        resetFiltersView.visibility = View.GONE
                    } else {
                        messageView.setText(R.string.NO_TRADES_TO_SHOW_FOR_SELECTED_FILTERS)
                        resetFiltersView.visibility = View.VISIBLE
                    }
                } else {
                    // there are trades to show, so the no-result view is hidden
                    noResultView.visibility = View.GONE
                }
            }

            // Same layout as FAILED_SSO, except that the SSO view stays hidden.
            UnlimitedTradesSubscription.RequestState.FAILED_BACKEND -> {
                logger.log("onChanged(RequestState.FAILED)")
                noResultView.visibility = View.VISIBLE

                setImageFromAttribute(R.attr.ic_search_refresh)
                messageView.setText(R.string.REQUEST_FOR_TRADES_FAILED)
                retryButton.setText(R.string.RETRY)
                retryButton.visibility = View.VISIBLE
                accountManagementLinkView.visibility =
                    if (value.hasAccountManagementLink) View.VISIBLE else View.GONE
                ssoView.visibility = View.GONE
                resetFiltersView.visibility = View.GONE
            }

            UnlimitedTradesSubscription.RequestState.FAILED_SSO -> {
                logger.log("onChanged(RequestState.SSO_FAILED)")
                noResultView.visibility = View.VISIBLE

                setImageFromAttribute(R.attr.ic_search_refresh)
                messageView.setText(R.string.REQUEST_FOR_TRADES_FAILED)
                retryButton.setText(R.string.RETRY)
                retryButton.visibility = View.VISIBLE
                accountManagementLinkView.visibility =
                    if (value.hasAccountManagementLink) View.VISIBLE else View.GONE
                ssoView.visibility = View.VISIBLE
                resetFiltersView.visibility = View.GONE
            }
        }
    }

    /**
     * A one-entry styled-attributes array puts the resolved drawable at index 0. Exceptions are
     * logged, and setImageDrawable is then skipped.
     */
    private fun setImageFromAttribute(@AttrRes attributeId: Int) {
        try {
            val typedArray: TypedArray = imageView.context.obtainStyledAttributes(intArrayOf(attributeId))

            try {
                val drawable: Drawable? = typedArray.getDrawable(0)
                imageView.setImageDrawable(drawable)
            } catch (e: UnsupportedOperationException) {
                // in case some theme attribute is missing
                logger.warning("Skip setting image from attributeId to m_emptyImage in Trades screen: " + logger.describeThrowable(e))
            }

            // Still reached after the inner catch, so the array is recycled even when getDrawable
            // throws UnsupportedOperationException.
            typedArray.recycle()
        } catch (e: Resources.NotFoundException) {
            // in case some theme attribute is missing
            logger.warning("Skip setting image from attributeId to m_emptyImage in Trades screen: " + logger.describeThrowable(e))
        }
    }

    /**
     * The same button serves both RETRY and the MIDNIGHT action, so this listener fires in both
     * states.
     */
    fun setRetryClickListener(listener: View.OnClickListener) {
        retryButton.setOnClickListener(listener)
    }

    fun setSsoClickListener(listener: View.OnClickListener) {
        ssoView.setOnClickListener(listener)
    }

    fun setAccountManagementClickListener(listener: View.OnClickListener) {
        accountManagementLinkView.setOnClickListener(listener)
    }

    fun setResetFiltersClickListener(listener: View.OnClickListener) {
        resetFiltersView.setOnClickListener(listener)
    }

}
