/*
 * Pairs a cell reference id with an optional date and a timezone.
 */
package atws.activity.orders.orderconditions

import java.time.LocalDate

class DateValue(
    val cellRefId: String,
    val date: LocalDate?,
    val timezone: String,
)
