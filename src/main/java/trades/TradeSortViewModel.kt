/*
 * Holds the trades sort sheet's state in LiveData, seeded from the saved sort method. Selecting a
 * method persists its id first, then publishes a copy carrying a new close event. clearFilter
 * removes that event by mutating the current value in place.
 */
package trades

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import app.trades.CloseSortBottomSheetEvent
import app.trades.TradesSortViewState

class TradeSortViewModel : ViewModel() {
    private val sortMethodLiveData = MutableLiveData<TradesSortViewState>(
            TradesSortViewState(TradeSortMethod.loadSavedMethod(), null))

    fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<TradesSortViewState>) {
        sortMethodLiveData.observe(lifecycleOwner, observer)
    }

    fun getState(): TradesSortViewState? = sortMethodLiveData.value

    fun clearFilter() {
        // Changes the existing state object directly, so no observer is notified of this change.
        sortMethodLiveData.value?.closeSortBottomSheetEvent = null
    }

    fun selectSortMethod(sortMethod: TradeSortMethod) {
        TradeSortMethod.saveMethodId(sortMethod.id)
        // Storage is written before publishing; if the current value is null, nothing is published
        // although the id is still saved.
        sortMethodLiveData.value = sortMethodLiveData.value?.copy(
                selectedSortMethod = sortMethod,
                closeSortBottomSheetEvent = CloseSortBottomSheetEvent()
        )
    }

    /**
     * Resets selection onto what was stored in user storage.
     */
    fun resetToSavedMethod() {
        sortMethodLiveData.value = sortMethodLiveData.value?.copy(
                selectedSortMethod = TradeSortMethod.loadSavedMethod())
    }

}
