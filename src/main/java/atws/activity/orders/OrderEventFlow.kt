/*
 * Process-wide broadcast of data-less order signals; any collector of stateFlow receives them.
 */
package atws.activity.orders

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object OrderEventFlow {
    /**
     * With no replay, an event emitted when there are no collectors is lost.
     */
    private val eventFlow = MutableSharedFlow<OrderEvent>(
            replay = 0,
            extraBufferCapacity = 5
    )
    val stateFlow: SharedFlow<OrderEvent> = eventFlow.asSharedFlow()

    class OrderEvent()

    /**
     * Returns false, without suspending, when the five-slot buffer is full.
     */
    @JvmStatic
    fun tryEmit(orderEvent: OrderEvent): Boolean =
            eventFlow.tryEmit(orderEvent)
}
