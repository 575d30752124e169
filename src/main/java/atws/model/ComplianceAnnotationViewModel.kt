/*
 * Holds the compliance annotation dialog's state, seeded from saved-state keys, and reports user
 * actions through the parameters sink of Control. Confirming reports learn-more, reports the tag
 * and opens its FAQ, then sets the flag. The learn-more handler reports a dismissal only while
 * that flag is still false.
 */
package atws.model

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import atws.shared.util.LinksUtils2
import control.Control
import listeners.ComplianceAnnotationResponse
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow

class ComplianceAnnotationViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    /**
     * A missing response key falls back to a default ComplianceAnnotationResponse, while screen
     * and property may stay null.
     */
    private val _state: MutableStateFlow<ComplianceAnnotationBottomSheetDialogViewState> = MutableStateFlow(
        ComplianceAnnotationBottomSheetDialogViewState(
            false,
            savedStateHandle["STRUCTURED_PROPERTY_RESPONSE_KEY"] ?: ComplianceAnnotationResponse(),
            savedStateHandle["SCREEN_KEY"],
            savedStateHandle["STRUCTURED_PROPERTY_KEY"]
        )
    )
    val state: StateFlow<ComplianceAnnotationBottomSheetDialogViewState> = _state

    fun onLearnMoreClicked() {
        if (!_state.value.isLearnMoreClicked) {
            Control.getInstance().parametersSink().reportAnnotationDismissed(
                _state.value.screen,
                _state.value.structuredProperty
            )
        }
    }

    fun onConfirmClicked() {
        Control.getInstance().parametersSink().reportAnnotationLearnMore(
            _state.value.screen,
            _state.value.structuredProperty
        )
        _state.value.response.tag?.let { tag ->
            Control.getInstance().parametersSink().reportAnnotationTag(tag)
            LinksUtils2.openFaqForTag(tag, _state.value.response.faqContext)
        }
        // Written into the current state object, so later onLearnMoreClicked calls skip the
        // dismissal report.
        _state.value.isLearnMoreClicked = true
    }
}
