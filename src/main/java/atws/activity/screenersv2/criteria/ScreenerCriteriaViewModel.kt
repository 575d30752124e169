/*
 * Keeps a ScreenerCriteriaSelectorLogic alive across configuration changes, building it from the
 * fragment params and any state stored in the SavedStateHandle.
 */
package atws.activity.screenersv2.criteria

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.screener.criteria.ScreenerCriteriaFragmentParams

class ScreenerCriteriaViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {

    val presenter: ScreenerCriteriaSelectorLogic

    init {
        // Construction fails with IllegalArgumentException if the params were not put in the
        // handle.
        val params = requireNotNull(savedStateHandle.get<ScreenerCriteriaFragmentParams>(
            "SCREENER_CRITERIA_SELECTOR_PARAMS"
        )) { "Params must be provided!" }

        val savedState = savedStateHandle.get<ScreenerCriteriaSelectorLogic.SavedState>(
            SCREENER_CRITERIA_FRAGMENT_VIEW_MODEL_SAVED_STATE
        )

        presenter = ScreenerCriteriaSelectorLogic(params, savedState)
    }

    /**
     * Stores the presenter's current state under the key read in init, so a recreated ViewModel
     * restores it.
     */
    fun saveState() {
        savedStateHandle[SCREENER_CRITERIA_FRAGMENT_VIEW_MODEL_SAVED_STATE] = presenter.buildSavedState()
    }

    /**
     * Releases the presenter when the ViewModel is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        presenter.release()
    }

    companion object {
        private const val SCREENER_CRITERIA_FRAGMENT_VIEW_MODEL_SAVED_STATE = "SCREENER_CRITERIA_FRAGMENT_VIEW_MODEL_SAVED_STATE"
    }
}
