/*
 * Holds an exception, a fragment class and an int code named hashCode. Equality needs all three to
 * match, and the hash mixes them with multiplier 31.
 */
package navigation

class NavigationErrorInfo(val exception: Exception,
                          val fragmentClass: Class<out Any>,
                          val hashCode: Int) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is NavigationErrorInfo) return false

        // Exception does not override equals, so two separate exceptions with the same message
        // compare unequal.
        if (exception != other.exception) return false
        if (fragmentClass != other.fragmentClass) return false
        if (hashCode != other.hashCode) return false

        return true
    }

    override fun hashCode(): Int {
        var result = exception.hashCode()
        result = 31 * result + fragmentClass.hashCode()
        // This refers to the property; an Int's hash is its own value, so code 7 adds 7 after the
        // multiply.
        result = 31 * result + hashCode.hashCode()
        return result
    }

    override fun toString(): String {
        return "NavigationErrorInfo(exception=$exception, fragmentClass=$fragmentClass, hashCode=$hashCode)"
    }
}
