package atws.shared.activity.orders.oe2

import control.Record

/** The account's cash for the record's contract, as the server sent it; null without a record. */
fun Record?.cashQuantityText(): String? = this?.cashQuantityText

/** The account alias in parentheses, shown after the account id; null when there is none. */
fun Record?.formattedAccountSuffix(): String? = this?.accountAlias?.takeIf { it.isNotEmpty() }?.let { "($it)" }
