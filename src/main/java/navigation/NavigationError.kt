/*
 * A value pair of a b_2 action and optional error info, with equals and hashCode over both. The
 * secondary constructor builds the info from an exception, a fragment class and an error code.
 */
package navigation

import com.lanlazo.renbedex.workflow.fragment.b_2

class NavigationError constructor(
    val action: b_2,
    val errorInfo: NavigationErrorInfo? = null
) {
    /**
     * errorCode is stored as NavigationErrorInfo's hashCode field.
     */
    constructor(
        exception: Exception, fragmentClass: Class<out Any>, errorCode: Int,
        action: b_2
    ) : this(action, NavigationErrorInfo(exception, fragmentClass, errorCode))

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is NavigationError) return false

        if (action != other.action) return false
        if (errorInfo != other.errorInfo) return false

        return true
    }

    override fun hashCode(): Int {
        var result = action.hashCode()
        // Missing error info adds 0, so only the action's hash counts.
        result = 31 * result + (errorInfo?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "NavigationError(action=$action, navigationErrorInfo=$errorInfo)"
    }
}
