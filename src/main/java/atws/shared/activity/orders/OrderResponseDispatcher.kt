/*
 * Passes the stages of an order request to the editor of the subscription's current activity host.
 * prepare resets the stored state for a new request, and after that onStarted, onResponse and
 * onError forward start, change and finish events. Each event stores its data before it is
 * forwarded.
 */
package atws.shared.activity.orders

import app.http2.CqeResult
import orders.OrderFailResponse

class OrderResponseDispatcher(
    private val subscription: OrderSubscription,
) {

    /**
     * Looked up again on every access, so events follow the current host. When the host is not an
     * OrderEditorProvider, the value is null and every forward is skipped.
     */
    private val listener
        get() = (subscription.activityHost as? OrderEditorProvider)?.getEditor()

    private var serviceResponse: CqeResult? = null
    private var orderError: OrderFailResponse? = null
    private var wasResponseStarted: Boolean = false

    /** A new request starts: the last response is dropped and its fail response kept. */
    fun prepare(message: String?, orderFailResponse: OrderFailResponse?) {
        serviceResponse = null
        orderError = orderFailResponse
        wasResponseStarted = false
    }

    fun onStarted() {
        wasResponseStarted = true
        listener?.onEditStarted()
    }

    /**
     * A failure replaces the stored fail response and ends the edit through onEditFinished.
     */
    fun onError(errorMessage: String, orderFailResponse: OrderFailResponse?) {
        orderError = orderFailResponse
        listener?.onEditFinished()
    }

    /**
     * The latest response is kept and passed on through onEditChanged.
     */
    fun onResponse(serviceResponse: CqeResult) {
        this.serviceResponse = serviceResponse
        listener?.onEditChanged(serviceResponse)
    }
}
