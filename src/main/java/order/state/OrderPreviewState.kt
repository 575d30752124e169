/*
 * Holds the responses of an order preview together with a map from local order id to ComboContract
 * and a current ComboContract, and chooses which response to present. With several responses, the
 * selected one wins when selection is enabled. Otherwise the response whose conid equals the local
 * order id mapped to the current contract is used, and failing that the first response. With a
 * single response that response is used, and an empty list yields a fresh blank response.
 */
package order.state

import app.contracts.ComboContract
import order.state.OrderPreviewSession.ImpactPreviewResponse

class OrderPreviewState(private val previewResponse: List<ImpactPreviewResponse>){
    companion object {
        @JvmStatic
        fun createInstance(): OrderPreviewState {
            // Holds one default response, so hasMultiplePreviews is false.
            return OrderPreviewState(listOf(ImpactPreviewResponse()))
        }

        /** A state with no preview responses. */
        @JvmStatic
        fun empty(): OrderPreviewState = OrderPreviewState(emptyList())
    }

    private var selectionEnabled = false
    private val conidExMap = mutableMapOf<String, ComboContract>()
    private var currentConidEx: ComboContract = ComboContract.NO_CONTRACT


    fun hasMultiplePreviews(): Boolean {
        return previewResponse.size > 1
    }

    fun findConidEx(key: String?): ComboContract? {
        return if (key != null) conidExMap[key] else null
    }

    /**
     * An exact contract match is tried first, then any entry with the same conId; with no match,
     * the result is null.
     */
    fun findDefaultLocalOrderId(): String? {
        conidExMap.entries.find { (_, conid) -> conid == currentConidEx }?.key?.let { return it }
        return conidExMap.entries.find { (_, conid) -> conid.conId == currentConidEx.conId }?.key
    }

    fun findOrderById(key: String?): ImpactPreviewResponse {
        // first() throws on an empty list, but resolveOrder calls this only when there is more
        // than one response.
        return previewResponse.find { it.conid == key } ?: previewResponse.first()
    }

    fun findCurrentConidEx(): ComboContract?
            = findSelectedOrder()?.run { findConidEx(conid) }

    fun getPreviewResponses(): List<ImpactPreviewResponse> = previewResponse

    /**
     * Every response succeeded. A failed response carries no amounts or margins, so the preview
     * then lacks some of its values.
     */
    fun isComplete(): Boolean = previewResponse.all { it.isSuccess }

    fun resolveConidEx(): ComboContract? {
        // NO_CONTRACT means no contract was set, which gives null; otherwise the map entry for the
        // selected response's conid is preferred over the current contract.
        when (currentConidEx){
            ComboContract.NO_CONTRACT -> return null
            else -> return findCurrentConidEx() ?: currentConidEx
        }
    }

    fun needsOrderSelection(): Boolean = hasMultiplePreviews() || resolveOrder().isValidPreview()

    fun resolveOrder(): ImpactPreviewResponse {
        return if (hasMultiplePreviews()) {
            findSelectedOrder() ?: findOrderById(findDefaultLocalOrderId())
        } else {
            previewResponse.firstOrNull() ?: ImpactPreviewResponse()
        }
    }

    fun putConidEx(localOrderId: String, conidEx: ComboContract) {
        conidExMap[localOrderId] = conidEx
    }

    /**
     * Null while selection is disabled; otherwise this is the first response with showPrices set,
     * or null if none has it.
     */
    fun findSelectedOrder(): ImpactPreviewResponse?
            = (previewResponse.takeIf { selectionEnabled })
            ?.find { it.showPrices }

    fun setSelectionEnabled(enabled: Boolean) {
        selectionEnabled = enabled
    }

    fun setCurrentConidEx(conidEx: ComboContract) { currentConidEx = conidEx }
    /**
     * With several previews no errors are reported; a single preview has errors when it failed or
     * lists any error.
     */
    fun hasErrors() = if (hasMultiplePreviews()) {
        false
    } else {
        resolveOrder().run { !isSuccess || errors().isNotEmpty() }
    }

}
