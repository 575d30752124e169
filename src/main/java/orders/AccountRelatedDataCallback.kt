/*
 * Callback for account data; failures are ignored unless onFailure is overridden.
 */
package orders

interface AccountRelatedDataCallback {
    fun onSuccess(accountRelatedData: AccountRelatedData)
    fun onFailure(reason: String) = Unit
}
