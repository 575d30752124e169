/*
 * Removes the last character of the text, and empty text stays empty.
 */
package atws.shared.activity.orders.oe2

class BackspaceTransform : Oe2KeyboardView.TextTransform {
    override fun transform(text: String) = if (text.isEmpty()) {
        ""
    } else {
        text.substring(0, text.lastIndex)
    }
}
