package atws.impact.userapplstatus

import app.http2.CqePendingTasksInfo

/**
 * The state of the user's application together with the data it was derived from.
 */
data class StateAndData(
    val state: UserApplicationStateManager.UserApplicationState,
    val data: CqePendingTasksInfo
)
