package atws.shared.ui

import androidx.annotation.IdRes

/**
 * debugName only appears in error logs when the target view is invalid.
 */
open class TooltipData(@IdRes val targetViewId: Int, val title: String?, val message: String?, val buttonText: String?, val position: Int, val isHighlight: Boolean,
                                     val onShow: (() -> Unit)?, val onHide: (() -> Unit)?, val debugName: String, val isDismissOnClick: Boolean = false)
