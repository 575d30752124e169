/*
 * Applies one keypad key to the text: it appends the character, ignores a second decimal point,
 * and passes the sign key to the keyboard's toggleSign.
 */
package atws.shared.activity.orders.oe2

class AppendTextCharacter(private val character: String, private val keyboard: Oe2KeyboardView) : Oe2KeyboardView.TextTransform {
    override fun transform(text: String) = text.let {
        if (it.contains(".") && character == ".") {
            it
        } else {
            if (character == Oe2KeyboardView.INVERSE_SIGN) {
                keyboard.toggleSign(it)
            } else {
                it + character
            }
        }
    }
}
