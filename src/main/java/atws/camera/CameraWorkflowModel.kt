/*
 * Holds a camera workflow's state and result as observable LiveData. A plain active flag sits
 * beside them and is toggled directly.
 */
package atws.camera

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class CameraWorkflowModel : ViewModel() {

    private val workflowStateLiveData = MutableLiveData<WorkflowState>()
    private val resultLiveData = MutableLiveData<Any>()
    /**
     * Not observable, so observers learn nothing when it flips.
     */
    private var active = false

    enum class WorkflowState {
        NOT_STARTED, DETECTING, DETECTED
    }

    fun getResultLiveData() = resultLiveData

    fun getWorkflowStateLiveData() = workflowStateLiveData

    fun isActive() = active

    fun deactivate() {
        active = false
    }

    fun activate() {
        active = true
    }

    fun postWorkflowState(workflowState: WorkflowState) {
        // LiveData.setValue must run on the main thread.
        workflowStateLiveData.value = workflowState
    }
}
