package app.layout

import app.base3.UpperCaseKey
import app.contracts.ComboContract

/**
 * Key holding a conidEx value; [createRequest] wraps it in a [ComboContract].
 */
class ConidExKey(val conidEx: String) : UpperCaseKey(null) {
    /**
     * Builds a new ComboContract from conidEx on every call.
     */
    fun createRequest(): ComboContract {
        return ComboContract(conidEx)
    }
}
