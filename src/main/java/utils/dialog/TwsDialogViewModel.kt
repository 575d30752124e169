/*
 * Holds the view state for one dialog, built once from the TwsDialogFragmentParams in the saved
 * state, and exposes it read-only through state. setSuppressed updates the never-show-again flag.
 * dismiss persists the dialog id when that flag is set, then publishes a dismiss event.
 */
package utils.dialog

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.dialog4.Marker
import app.dialog4.PrefillInputEvent
import app.dialog4.TwsDialogFragmentViewState
import app.nav.AppFacade
import state.MutableState
import state.StateFactory
import state.StateFlow2

class TwsDialogViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
	/**
	 * Construction fails with a RuntimeException when the saved state holds no params under this
	 * key.
	 */
	val params = savedStateHandle.get<TwsDialogFragmentParams>("TWS_DIALOG_FRAGMENT_PARAMS")
		?: throw RuntimeException(
			"TwsDialogFragmentParams must be provided!"
		)
	private val id = params.id
	private val mutableState: MutableState<TwsDialogFragmentViewState>

	init {
		// A prefill event is created only when inputParams carries non-null initial text;
		// otherwise it stays null.
		mutableState = StateFactory.create(
			TwsDialogFragmentViewState(
				isNeverShowAgainChecked = false,
				isSuppressible = params.isSuppressible,
				title = params.dialogTitle,
				desc = params.desc,
				okText = params.okText,
				cancelText = params.cancelText,
				alternativeOkColorAttr = params.alternativeOkColorAttr,
				alternativeSuppressText = params.alternativeSuppressText,
				dismissTwsDialogEvent = null,
				prefillInputEvent = params.inputParams?.initialInputText?.let(::PrefillInputEvent)
			)
		)
	}

	internal val state: StateFlow2<TwsDialogFragmentViewState>
		get() = mutableState

	fun onConfirm() {
		mutableState.value.dismissTwsDialogEvent = null
	}

	fun dismiss() {
		mutableState.apply {
			// Remember the "never show again" choice before closing
			if (value.isSuppressible && value.isNeverShowAgainChecked) {
				AppFacade.persistentStore()?.addDialogKey(id)
			}
			// copy publishes a new state value that carries a new Marker.
			value = value.copy(dismissTwsDialogEvent = Marker())
		}
	}

	fun onCancel() {
		mutableState.value.prefillInputEvent = null
	}

	fun setSuppressed(isSuppressed: Boolean) {
		// The call is ignored for non-suppressible dialogs, so dismiss never persists their id.
		if (!mutableState.value.isSuppressible) return
		mutableState.value = mutableState.value.copy(isNeverShowAgainChecked = isSuppressed)
	}
}
