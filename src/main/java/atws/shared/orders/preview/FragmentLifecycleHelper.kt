package atws.shared.orders.preview

import atws.activity.base.BaseFragmentLogic
import atws.shared.activity.base.FragmentState
import atws.shared.activity.base.ActivityStateMask

/**
 * Lifecycle logic of [OrderPreviewBottomSheetDialogFragment]; always keeps its subscription.
 */
class FragmentLifecycleHelper(fragment: OrderPreviewBottomSheetDialogFragment, stateMask: ActivityStateMask?) : BaseFragmentLogic(fragment, stateMask as FragmentState) {

    /**
     * stateMask must be a non-null FragmentState; the constructor's cast throws for null or
     * other types.
     */
    override fun keepsSubscription(): Boolean = true
}
