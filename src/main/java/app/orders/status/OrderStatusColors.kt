package app.orders.status

import atws.app.R

/**
 * The colours that an order's status dot can take (the theme's status colours), each with the
 * text that says what it means. The server names the colour of an order as its hex text.
 */
object OrderStatusColors {

    /** Colour (hex text) and the string that explains it, in the order the legend shows them. */
    val definitions: List<Pair<String, Int>> = listOf(
        "#1565C0" to R.string.ORDER_SUBMITTED,
        "#2E7D32" to R.string.FILLED_,
        "#C62828" to R.string.CANCELED,
    )

    /** The string that explains the colour, null for a colour without a definition. */
    fun getDefinitionResId(color: String): Int? =
        definitions.firstOrNull { it.first.equals(color.trim(), ignoreCase = true) }?.second
}
