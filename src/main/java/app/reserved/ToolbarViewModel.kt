/*
 * Keeps the toolbar state in a StateFlow, and each setter or click handler assigns a copy() with
 * one field changed, so collectors receive a new value. The clear methods instead null an event
 * field on the current value in place, without assigning a new value to the flow.
 */
package app.reserved

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ToolbarViewModel: ViewModel()
{
    /**
     * Starts with no title, icon id -1, icon and button hidden, empty button text and no pending
     * events.
     */
    private val mutableState = MutableStateFlow(ToolbarSharedViewState(null, -1, false, false, "", null, null))
    val state: StateFlow<ToolbarSharedViewState> = mutableState

    fun onTextChanged(newText: String) {
        mutableState.value = mutableState.value.copy(actionButtonText = newText)
    }

    fun setActionButtonVisible(visible: Boolean) {
        mutableState.value = mutableState.value.copy(isActionButtonVisible = visible)
    }

    fun setActionIconResId(resId: Int) {
        mutableState.value = mutableState.value.copy(actionIconResId = resId)
    }

    fun setActionIconVisible(visible: Boolean) {
        mutableState.value = mutableState.value.copy(isActionIconVisible = visible)
    }

    fun setActionButtonText(text: String?) {
        // A null text is stored as an empty string, so actionButtonText is never null.
        mutableState.value = mutableState.value.copy(actionButtonText = text ?: "")
    }

    fun onActionButtonClicked() {
        mutableState.value = mutableState.value.copy(actionButtonClickedEvent = AlertEvent())
    }

    fun clearActionButtonClickedEvent() {
        mutableState.value.actionButtonClickedEvent = null
    }

    fun onActionIconClicked() {
        mutableState.value = mutableState.value.copy(actionIconClickedEvent = DirectDebitAccount())
    }

    fun clearActionIconClickedEvent() {
        mutableState.value.actionIconClickedEvent = null
    }
}
