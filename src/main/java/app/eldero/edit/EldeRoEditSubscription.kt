/*
 * Holds the saved screeners editor's state. Construction starts loading the list, which fills one
 * editor group and records the loaded ids. saveChanges deletes the ids the group no longer holds,
 * one request at a time, each started from the previous one's success on the UI thread. Progress
 * goes out through a StateFlow, and the screen clears the saving event with clearSavingEvent.
 */
package app.eldero.edit

import app.reserved.RequestStateEvent
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateBoundSubscription
import atws.shared.ui.defaulteditorscreen.DefaultEditorItem
import atws.shared.ui.defaulteditorscreen.DefaultEditorPresenter2
import atws.shared.util.BaseUIUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import selvetro.SelvetroManager
import utils.RequestState
import utils.StringCallback
import web.request.DeleteRequest
import web.request.ScannerDescriptor

/**
 * Editor of the user's saved screeners: the list is loaded into the editor, where screeners can be
 * removed; saving deletes the removed ones on the server.
 */
class EldeRoEditSubscription(key: BaseSubscription.SubscriptionKey) : StateBoundSubscription(key) {

    val editor = DefaultEditorPresenter2()

    /**
     * Each update copies the current value, so the field that is not being set keeps its value.
     */
    private val viewState = MutableStateFlow(SavedScreenerEditViewState(RequestState.NotQueued, null))
    val readOnlyViewState: StateFlow<SavedScreenerEditViewState>
        get() = viewState

    /** The ids of the screeners as loaded, before any removal. */
    private var loadedIds: List<String> = emptyList()

    init {
        loadEldeRo()
    }

    fun loadEldeRo() {
        viewState.value = viewState.value.copy(listRequestState = RequestState.Ongoing)
        SelvetroManager.getInstance().requestSavedScreeners(object : StringCallback {
            override fun onResult(result: Any?) {
                // Entries of any other type are dropped, not reported.
                val screeners = (result as List<*>).filterIsInstance<ScannerDescriptor>()
                BaseUIUtil.runOnUiThread {
                    // loadedIds is written on the UI thread, here and in deleteNext.
                    loadedIds = screeners.map { it.id }
                    editor.setEditorGroups(
                        listOf(
                            DefaultEditorPresenter2.EditorGroup(
                                GROUP_ID,
                                screeners.map { DefaultEditorItem(it.id, GROUP_ID, it.name) },
                                null,
                                true,
                                false,
                                null
                            )
                        )
                    )
                    viewState.value = viewState.value.copy(listRequestState = RequestState.Finished)
                }
            }

            override fun onError2(errorCode: String?) {
                BaseUIUtil.runOnUiThread {
                    viewState.value = viewState.value.copy(listRequestState = RequestState.Failed)
                }
            }
        })
    }

    /**
     * Deletes the removed screeners one after the other; the saving state is Finished when all are
     * deleted and Failed at the first failure.
     */
    fun saveChanges() {
        val remaining = editor.getGroupItems(GROUP_ID).map { it.id }.toSet()
        // For example, loaded ids a, b, c with b removed in the editor give removed = [b].
        val removed = loadedIds.filter { it !in remaining }
        setSavingState(RequestState.Ongoing)
        // An empty list reaches index == size at once, so saving reports Finished without sending
        // any request.
        deleteNext(removed, 0)
    }

    private fun deleteNext(ids: List<String>, index: Int) {
        if (index == ids.size) {
            // The ids are dropped only after every deletion succeeded, so a later save does not
            // send them again. After a failure they stay, and a retry sends all of them again.
            loadedIds = loadedIds - ids.toSet()
            setSavingState(RequestState.Finished)
            return
        }
        SelvetroManager.getInstance().deleteScreener(DeleteRequest(ids[index]), object : StringCallback {
            override fun onResult(result: Any?) {
                // The next deletion starts only after this one succeeded, so requests never
                // overlap.
                BaseUIUtil.runOnUiThread { deleteNext(ids, index + 1) }
            }

            override fun onError2(errorCode: String?) {
                // The chain stops here, and the later ids are not sent.
                BaseUIUtil.runOnUiThread { setSavingState(RequestState.Failed) }
            }
        })
    }

    private fun setSavingState(requestState: RequestState) {
        viewState.value = viewState.value.copy(savingRequestStateChangedEvent = RequestStateEvent(requestState))
    }

    fun clearSavingEvent() {
        viewState.value = viewState.value.copy(savingRequestStateChangedEvent = null)
    }

    override fun getSubscriptionName(): String = "EldeRoEditSubscription"

    companion object {
        private const val GROUP_ID = "SAVED_SCREENERS_GROUP_ID"
    }
}
