/*
 * Holds the trade page counters as observable state fed by two managers: order, trade and option
 * counts come from TradeLaunchpadManager, and recurring investment counts and account changes come
 * from RecurringInvestmentManager. The view model registers as a listener with both managers on
 * creation and unregisters in onCleared. Each listener callback posts its work through
 * BaseTwsPlatform.post instead of updating state inline. The companion helpers take the view model
 * explicitly and replace its state with a copy of the current value.
 */
package atws.activity.tradelaunchpad

import account.AccountListener2
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import atws.shared.app.BaseTwsPlatform
import atws.shared.recurringinvestment.RecurringInvListener
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.util.BaseUIUtil
import state.StateFactory
import state.StateFlow2
import app.nav.ActivityDialogs
import portfolio.CountersListener
import portfolio.RecentQuotesCounters
import portfolio.TradeLaunchpadManager
import utils.CommonUtils2

class TradePageCounterViewModel(savedStateHandle: SavedStateHandle) :
        ViewModel(), CountersListener,
        RecurringInvListener,
        AccountListener2 {

    /**
     * Read on each access, so it reflects the current account's eligibility rather than the value
     * at construction.
     */
    val isRecurringInvestmentEnabled: Boolean
        get() = RecurringInvestmentManager.getInstance().isCurrentAccountEligible

    /**
     * The recurring count starts empty when the account is eligible and null otherwise; the option
     * counts stay null until counters arrive.
     */
    private var state = StateFactory.create(TradePageCounterViewState(
            orderCountStr = "",
            tradeCountStr = "",
            itmOptionCountStr = null,
            optionsCountStr = null,
            recurringInvestmentCountStr = if (isRecurringInvestmentEnabled) "" else null,
            itmOptionsOpenEvent = null
    ))

    val counterState: StateFlow2<TradePageCounterViewState>
        get() = state

    init {
        TradeLaunchpadManager.getInstance().addListener(this)
        RecurringInvestmentManager.getInstance().also {
            // Seeds the recurring count straight away if the manager already has data, instead of
            // waiting for the first change notification.
            if (!it.isUnavailable && isRecurringInvestmentEnabled) {
                onChanged()
            }
            it.addListener(this)
        }
        // The investment refresh is deferred through post and does nothing when there is no
        // current activity.
        BaseTwsPlatform.post {
            refreshTradeState()
        }
        RecurringInvestmentManager.getInstance().addAccountListener(this)
    }

    override fun onCountersFailed(error: String?) {
        BaseTwsPlatform.post {
            logCounterError(error)
        }
    }

    override fun onChanged() {
        BaseTwsPlatform.post {
            updateRecurringCount(this)
        }
    }

    override fun onCountersReceived(counter: RecentQuotesCounters.CounterState?) {
        BaseTwsPlatform.post {
            applyCounterValues(counter, this)
        }
    }

    companion object {

        private fun refreshTradeState() {
            ActivityDialogs.getCurrentActivity()?.let {
                RecurringInvestmentManager.getInstance().refreshInvestments(it)
            }
        }

        private fun logCounterError(error: String?) {
            CommonUtils2.logError("Failed to get counter values. Reason: $error")
        }

        private fun applyCounterValues(counter: RecentQuotesCounters.CounterState?, viewModel: TradePageCounterViewModel) {
            counter?.let {
                with (it) {
                    var optionCount: String? = null
                    var itmOptionCount: String? = null
                    // Option counts are set only when percent is present. When login is required,
                    // percent becomes the options count and last becomes the ITM count, defaulting
                    // to 0; otherwise options show 0 and ITM stays null. Without percent, both
                    // stay null.
                    if (percent != null) {
                        if (BaseUIUtil.isLoginRequired()) {
                            optionCount = percent
                            itmOptionCount = last ?: "0"
                        } else {
                            optionCount = "0"
                        }
                    }
                    // A missing title or subtitle shows as 0 orders or 0 trades; a null counter
                    // leaves state untouched.
                    viewModel.state.value = viewModel.state.value.copy(
                            orderCountStr = title ?: "0",
                            tradeCountStr = subtitle ?: "0",
                            itmOptionCountStr = itmOptionCount,
                            optionsCountStr = optionCount
                    )
                }
            }
        }

        private fun updateRecurringCount(viewModel: TradePageCounterViewModel) {
            viewModel.state.value = viewModel.state.value.copy(
                    recurringInvestmentCountStr = RecurringInvestmentManager.getInstance().countInvestments().toString()
            )
        }

        fun refreshTradeStateNow() {
            ActivityDialogs.getCurrentActivity()?.let {
                RecurringInvestmentManager.getInstance().refreshInvestments(it)
            }
        }
    }

    fun clearCounters() {
        // Resets only the one-shot ITM options event so observers don't act on it again; the
        // counts are kept.
        state.value = state.value.copy(itmOptionsOpenEvent = null)
    }

    fun triggerItmOptionsEvent() {
        state.value = state.value.copy(itmOptionsOpenEvent = EmptyTradeLaunchpad())
    }

    override fun onAccountChanged() {
        BaseTwsPlatform.post {
            refreshTradeStateNow()
        }
    }

    override fun onCleared() {
        super.onCleared()
        TradeLaunchpadManager.getInstance().removeListener(this)
        RecurringInvestmentManager.getInstance().run {
            removeListener(this@TradePageCounterViewModel)
            removeAccountListener(this@TradePageCounterViewModel)
        }
    }
}
