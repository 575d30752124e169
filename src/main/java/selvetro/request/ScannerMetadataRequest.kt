/*
 * Runs one scanner-metadata load made of several server requests and exposes the combined
 * RequestState as a StateFlow. startLoading sends a predefined metadata request and a custom
 * screener metadata request. When the custom one answers, a factors request is sent for each asset
 * class that has factors. Every callback carries the request id it was started with, is ignored
 * once reset has issued a new id, and moves to the UI thread before touching state. The load
 * becomes Finished, and the listener is told, once all parts are Finished. Any failed part marks
 * the whole load Failed and clears the manager's caches.
 */
package selvetro.request

import atws.shared.util.BaseUIUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import selvetro.CustomSelvetroMetadata
import selvetro.PredefinedFactorsMetadata
import selvetro.PredefinedSelvetro
import selvetro.SelvetroManager
import utils.RequestState
import utils.StringCallback
import app.webdata.AssetClassId
import app.webdata.SelectorRequest
import java.util.UUID

class ScannerMetadataRequest(private val listener: RequestListener) {
    /**
     * reset must run before startLoading, restart or any callback, because these read lateinit
     * fields that only reset sets.
     */
    private lateinit var currentRequestId: String
    private lateinit var customScannerMetadataRequestState: RequestState
    private lateinit var predefinedScannerMetadataRequestState: RequestState
    /**
     * Keyed by asset class id. It stays empty until the custom metadata result arrives and fills
     * it.
     */
    private lateinit var predefinedFactorsSelectorToRequestStateMap: MutableMap<String, RequestState>
    /**
     * Starts as Queued. startLoading sets it to Ongoing, and after that only Finished or Failed
     * are written.
     */
    private val state = MutableStateFlow(RequestState.Queued)

    fun markFailed() {
        state.value = RequestState.Failed
        SelvetroManager.getInstance().clearCaches()
    }

    val getState: StateFlow<RequestState>
        get() = state

    /**
     * Because reset makes a new id, callbacks still pending from the earlier attempt are dropped
     * by their id check.
     */
    fun restart() {
        reset()
        startLoading(currentRequestId)
    }

    fun startLoading(requestId: String) {
        // Starts only when both top-level parts are Queued. A second call during a load, or a call
        // after a finish or failure without reset, does nothing.
        if (predefinedScannerMetadataRequestState == RequestState.Queued && customScannerMetadataRequestState == RequestState.Queued) {
            predefinedScannerMetadataRequestState = RequestState.Ongoing
            customScannerMetadataRequestState = RequestState.Ongoing
            state.value = predefinedScannerMetadataRequestState
            val manager = SelvetroManager.getInstance()
            manager.requestPredefinedMetaData(SelvetroManager.DEFAULT_REQUEST_OPTIONS, PredefinedMetadataCallback(requestId, this))
            manager.requestCustomScreenerMetaData(SelvetroManager.DEFAULT_REQUEST_OPTIONS_COPY, FactorsLoadCallback(requestId, this, manager))
        }
    }

    fun completeIfDone() {
        if (predefinedScannerMetadataRequestState == RequestState.Finished && customScannerMetadataRequestState == RequestState.Finished) {
            // Example: predefined and custom parts are Finished and the factors map is {A:
            // Finished, B: Ongoing}. Nothing happens until B's callback sets B to Finished and
            // calls this method again.
            if (predefinedFactorsSelectorToRequestStateMap.isEmpty() || predefinedFactorsSelectorToRequestStateMap.entries.all { it.value == RequestState.Finished }) {
                state.value = RequestState.Finished
                listener.onRequestFinished()
            }
        }
    }

    fun reset() {
        customScannerMetadataRequestState = RequestState.Queued
        predefinedScannerMetadataRequestState = RequestState.Queued
        predefinedFactorsSelectorToRequestStateMap = mutableMapOf()
        // A fresh random id per reset lets callbacks from earlier attempts be told apart.
        currentRequestId = UUID.randomUUID().toString()
    }

    internal class PredefinedMetadataCallback(private val expectedRequestId: String, private val controller: ScannerMetadataRequest) : StringCallback {

        private fun handleMetadataResult(expectedRequestId: String, controller: ScannerMetadataRequest, callback: PredefinedMetadataCallback) {
            // Responses of an earlier request are ignored
            if (expectedRequestId != controller.currentRequestId) return
            if (isSimulatingMetadata) {
                isSimulatingMetadata = false
                // onError2 posts handleMetadataError to the UI thread. The failure then lands
                // later, under the same request id.
                callback.onError2("simulation")
                return
            }
            controller.predefinedScannerMetadataRequestState = RequestState.Finished
            controller.completeIfDone()
        }

        private fun handleMetadataError(expectedRequestId: String, controller: ScannerMetadataRequest) {
            if (expectedRequestId != controller.currentRequestId) return
            controller.predefinedScannerMetadataRequestState = RequestState.Failed
            controller.markFailed()
        }

        override fun onError2(error: String) {
            // Both callbacks post to the UI thread, so the controller's state is changed only
            // there.
            BaseUIUtil.runOnUiThread { handleMetadataError(expectedRequestId, controller) }
        }

        override fun onResult(result: Any?) {
            BaseUIUtil.runOnUiThread { handleMetadataResult(expectedRequestId, controller, this) }
        }
    }

    internal class FactorsLoadCallback(private val expectedRequestId: String, private val controller: ScannerMetadataRequest, private val manager: SelvetroManager) : StringCallback {

        private fun handleFactorsResult(expectedRequestId: String, controller: ScannerMetadataRequest, callback: FactorsLoadCallback, result: CustomSelvetroMetadata, manager: SelvetroManager) {
            if (expectedRequestId != controller.currentRequestId) return
            if (isSimulatingFactors) {
                isSimulatingFactors = false
                callback.onError2("simulation")
                return
            }
            // Only asset classes whose hasFactors is exactly true get an entry, and null counts as
            // false. Duplicate asset class ids collapse into one entry and so one request.
            for (asset in result.assetClasses) {
                if (asset.hasFactors == true) controller.predefinedFactorsSelectorToRequestStateMap[asset.assetClassId.id()] = RequestState.Queued
            }
            // Factor requests are sent before the custom part is marked Finished. completeIfDone
            // below therefore sees the Ongoing entries and waits for them.
            for (selectorKey in controller.predefinedFactorsSelectorToRequestStateMap.keys) {
                controller.predefinedFactorsSelectorToRequestStateMap[selectorKey] = RequestState.Ongoing
                manager.requestPredefinedFactors(SelectorRequest(AssetClassId(selectorKey)), FactorRequestCallback(expectedRequestId, controller, selectorKey))
            }
            controller.customScannerMetadataRequestState = RequestState.Finished
            controller.completeIfDone()
        }

        private fun handleFactorsError(expectedRequestId: String, controller: ScannerMetadataRequest) {
            if (expectedRequestId != controller.currentRequestId) return
            controller.customScannerMetadataRequestState = RequestState.Failed
            controller.markFailed()
        }

        override fun onError2(error: String) {
            BaseUIUtil.runOnUiThread { handleFactorsError(expectedRequestId, controller) }
        }

        override fun onResult(result: Any?) {
            BaseUIUtil.runOnUiThread { handleFactorsResult(expectedRequestId, controller, this, result as CustomSelvetroMetadata, manager) }
        }

        /**
         * Handles one asset class's factors request and updates only that selectorKey's map entry.
         */
        class FactorRequestCallback(private val expectedRequestId: String, private val controller: ScannerMetadataRequest, private val selectorKey: String) : StringCallback {

            private fun handleFactorResult(expectedRequestId: String, controller: ScannerMetadataRequest, callback: FactorRequestCallback, selectorKey: String) {
                if (expectedRequestId != controller.currentRequestId) return
                if (isSimulatingRequests) {
                    isSimulatingRequests = false
                    callback.onError2("simulation")
                    return
                }
                controller.predefinedFactorsSelectorToRequestStateMap[selectorKey] = RequestState.Finished
                controller.completeIfDone()
            }

            private fun handleFactorError(expectedRequestId: String, controller: ScannerMetadataRequest, selectorKey: String) {
                if (expectedRequestId != controller.currentRequestId) return
                // One failed asset class fails the whole load even while other factor requests are
                // pending. Their later answers still update the map, but completeIfDone can never
                // finish because this entry stays Failed.
                controller.predefinedFactorsSelectorToRequestStateMap[selectorKey] = RequestState.Failed
                controller.markFailed()
            }

            override fun onError2(error: String) {
                BaseUIUtil.runOnUiThread { handleFactorError(expectedRequestId, controller, selectorKey) }
            }

            override fun onResult(result: Any?) {
                BaseUIUtil.runOnUiThread { handleFactorResult(expectedRequestId, controller, this, selectorKey) }
            }
        }
    }

    interface RequestListener {
        fun onRequestFinished()
    }

    companion object {
        // When set, the next matching response is turned into a "simulation" error once
        var isSimulatingFactors = false
        var isSimulatingRequests = false
        var isSimulatingMetadata = false
    }

}
