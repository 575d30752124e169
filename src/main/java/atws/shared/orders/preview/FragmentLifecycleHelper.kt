package atws.shared.orders.preview

import atws.activity.base.BaseFragmentLogic
import atws.shared.activity.base.FragmentStateMask
import atws.shared.activity.base.StateMask

/**
 * Lifecycle logic of [OrderPreviewBottomSheetDialogFragment]; always keeps its subscription.
 */
class FragmentLifecycleHelper(fragment: OrderPreviewBottomSheetDialogFragment, stateMask: StateMask?) : BaseFragmentLogic(fragment, stateMask as FragmentStateMask) {

    /**
     * stateMask must be a non-null FragmentStateMask; the constructor's cast throws for null or
     * other types.
     */
    override fun keepsSubscription(): Boolean = true
}
