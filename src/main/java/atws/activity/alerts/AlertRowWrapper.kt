package atws.activity.alerts

import app.base3.LiveOrderRow

/**
 * selected defaults to false and is part of equals, so toggling it changes equality.
 */
data class AlertRowWrapper(
    val data: LiveOrderRow,
    var selected: Boolean = false,
)
