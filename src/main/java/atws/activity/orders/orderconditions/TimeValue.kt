/*
 * Pairs a cell reference id with an optional time and a timezone.
 */
package atws.activity.orders.orderconditions

import java.time.LocalTime

class TimeValue(
    val cellRefId: String,
    val time: LocalTime?,
    val timezone: String,
)
