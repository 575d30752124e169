package atws.activity.alerts

import app.base3.LiveOrderRow

/**
 * isSelected defaults to false and is part of equals, so toggling it changes equality.
 */
data class AlertRowWrapper(
    val data: LiveOrderRow,
    var isSelected: Boolean = false,
)
