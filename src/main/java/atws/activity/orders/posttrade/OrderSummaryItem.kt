/*
 * Holds one order summary card: optional description, optional directed exchange and ordered label
 * and value pairs.
 */
package atws.activity.orders.posttrade

data class OrderSummaryItem(val id: String, val topDescription: String?, val directedExchange: String?, val labelToValuePairList: List<Pair<String, String>>)
