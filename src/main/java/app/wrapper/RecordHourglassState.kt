/*
 * Pairs a Record with the ProgressState held in mdRequestHourglassState.
 */
package app.wrapper

import atws.shared.activity.base.StateBoundSubscription.ProgressState
import control.Record

class RecordHourglassState(
    val record: Record,
    val mdRequestHourglassState: ProgressState
)
