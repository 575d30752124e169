package atws.activity.orders.orderconditions

import java.math.BigInteger
import utils.PrefixedLogger2
import utils.ValidatingInputFilter

/**
 * Accepts only text that parses as an Int inside minMaxIntRange, plus partial entries. With range
 * 1..100, "150" and "abc" are rejected.
 */
class IntegerRangeInputFilter(private val minMaxIntRange: IntRange) : ValidatingInputFilter() {
    private val logger = PrefixedLogger2("IntegerMinMaxInputFilter")

    override fun isValid(newValueString: String): Boolean = when (val integerValue = newValueString.toIntOrNull()) {
        // not an Int: valid only within Int bounds, or when it is a bare sign or empty
        null -> {
            try {
                // check if big integer is in range of Int
                val bigIntegerValue = BigInteger(newValueString)
                bigIntegerValue >= minIntBigInteger && bigIntegerValue <= maxIntBigInteger
            } catch (e: NumberFormatException) {
                logger.log("Failed to parse $newValueString as BigInteger")
                // A bare sign or an empty field is accepted so the user can clear it or start
                // typing a signed number.
                newValueString in signTokens
            }
        }
        else -> {
            // Only this branch applies minMaxIntRange.
            integerValue in minMaxIntRange
        }
    }

    companion object {
        private val signTokens = listOf("+", "-", "")
        private val maxIntBigInteger = BigInteger.valueOf(Int.MAX_VALUE.toLong())
        private val minIntBigInteger = BigInteger.valueOf(Int.MIN_VALUE.toLong())
    }
}
