package atws.shared.ui

import androidx.annotation.IdRes

/**
 * debugName only appears in error logs when the target view is invalid.
 */
open class TooltipData(@IdRes val targetViewId: Int, val title: String?, val message: String?, val buttonText: String?, val position: Int, val isHighlight: Boolean,
                                     val onShow: (() -> Unit)?, val onHide: (() -> Unit)?, val debugName: String, val isDismissOnClick: Boolean = false,
                                     val isOffset: Boolean = false) {

    /**
     * A tour step: the button (buttonLabelText) runs actionOnNextClick, a tap on the text runs
     * actionOnDismiss, and a circle step highlights its anchor.
     */
    constructor(@IdRes anchorId: Int, title: String?, buttonLabelText: String?, normalText: String?, gravity: Int,
                actionOnNextClick: (() -> Unit)?, actionOnDismiss: (() -> Unit)?, isCircle: Boolean, anchorName: String,
                isOffset: Boolean = false) :
            this(anchorId, title, normalText, buttonLabelText, gravity, isCircle, actionOnNextClick, actionOnDismiss, anchorName, false, isOffset)
}
