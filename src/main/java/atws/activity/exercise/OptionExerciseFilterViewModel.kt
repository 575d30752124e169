/*
 * Holds the filter dialog's state in LiveData and writes every choice to UserPersistentStorage
 * before emitting a new state. Construction first migrates an older stored index, then resolves
 * the stored filter id through OptionFilter.findById, or uses the default when storage is
 * unavailable. Selecting a filter or saving a day count emits a copy carrying fresh marker objects
 * as one-shot events. Observers handle an event, then clear it through the clear methods.
 */
package atws.activity.exercise

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import atws.shared.persistent.UserPersistentStorage
import control.Control

class OptionExerciseFilterViewModel : ViewModel() {

    /**
     * Assigned once in init with a non-null initial state, so the ?.let copies below always find a
     * value.
     */
    private val viewState: MutableLiveData<OptionExerciseFilterViewState>

    fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<OptionExerciseFilterViewState>) {
        viewState.observe(lifecycleOwner, observer)
    }

    /**
     * Nulls the field in place without notifying, so only observers that attach later stop seeing
     * the handled event.
     */
    fun clearApplyOptionFilterEvent() {
        viewState.value?.apply {
            applyOptionFilterEvent = null
        }
    }

    fun clearCloseFilterBottomSheetEvent() {
        viewState.value?.apply {
            closeFilterBottomSheetEvent = null
        }
    }

    fun selectFilter(filter: OptionFilter) {
        // A filter other than EXP_IN_DAYS gets a new close marker and the sheet dismisses.
        // EXP_IN_DAYS keeps the current marker, null after clearing, so the sheet stays open for
        // the day count.
        val closeFilterBottomSheetEvent = if (filter != OptionFilter.EXP_IN_DAYS) {
            OptionExerciseSectionMarker()
        } else {
            viewState.value?.closeFilterBottomSheetEvent
        }

        // With no storage instance, nothing is persisted and no state is emitted, so the UI keeps
        // its previous selection.
        UserPersistentStorage.instance()?.let {
            it.selectedOptionFilterID(filter.id)

            viewState.value = viewState.value?.let { viewState ->
                viewState.copy(
                    filter,
                    OptionExerciseRowMarker(),
                    closeFilterBottomSheetEvent
                )
            }
        }
    }

    fun getViewState(): OptionExerciseFilterViewState? {
        return viewState.value
    }

    fun saveExpInDays(expDateRangeInDays: Int) {
        UserPersistentStorage.instance()?.let {
            it.selectedExpInDays(expDateRangeInDays)

            viewState.value = viewState.value?.let { viewState ->
                viewState.copy(
                    applyOptionFilterEvent = OptionExerciseRowMarker(),
                    closeFilterBottomSheetEvent = OptionExerciseSectionMarker()
                )
            }
        }
    }

    /**
     * Maps a stored index to a filter id: 4 to STRATEGY, but only when grouping is allowed; 2 to
     * EXP_IN_DAYS; 1 to UPCOMING_EXP_AND_DIV; 0 to LONG_AND_SHORT. For -1 and any other value the
     * stored id is left unchanged.
     */
    fun migrateStoredFilter() {
        UserPersistentStorage.instance()?.run {
            val currentFilter = takeOptionExerciseSelectedFilterIndex()
            if (currentFilter != -1) {
                when(currentFilter) {
                    4 -> {
                        if (Control.getInstance().authStore.strategyGroupingAllowed()) {
                            selectedOptionFilterID(OptionFilter.STRATEGY.id)
                        }
                    }
                    2 -> {
                        selectedOptionFilterID(OptionFilter.EXP_IN_DAYS.id)
                    }
                    1 -> {
                        selectedOptionFilterID(OptionFilter.UPCOMING_EXP_AND_DIV.id)
                    }
                    0 -> {
                        selectedOptionFilterID(OptionFilter.LONG_AND_SHORT.id)
                    }
                }
            }
        }
    }

    /**
     * Migration runs first so that findById below reads the migrated id.
     */
    init {
        migrateStoredFilter()

        var selectedOptionFilter = OptionFilter.getDefaultFilter()
        UserPersistentStorage.instance()?.let {
            selectedOptionFilter = OptionFilter.findById(it.selectedOptionFilterID())
        }
        viewState = MutableLiveData(OptionExerciseFilterViewState(selectedOptionFilter, null, null))
    }
}
