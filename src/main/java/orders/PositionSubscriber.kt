/*
 * Keeps one account-position subscription and forwards each merged position to a single listener.
 * activate and deactivate record whether data is wanted, and updateAccount changes the account,
 * currency or paused state. A request is live only while the subscriber is active and canSubscribe
 * holds. Each send stores its request id, and responses posted through AppFacade.runLater are
 * applied only when they carry that id or none.
 */
package orders

import account.Account
import app.logging.StringUtils
import control.Control
import utils.AppFacade

internal class PositionSubscriber(private val listener: PositionListener) : PositionForAccountCallback {
    interface PositionListener {
        fun onPosition(position: PositionDataHolder)
    }

    private var account: Account? = null
    private var currency: String? = null
    private var active = false
    private var subscribed = false
    /**
     * Id of the most recent request sent, whether subscribe or unsubscribe; responses tagged with
     * any other id are dropped.
     */
    private var requestId: String? = null

    /**
     * Setting this directly does not resubscribe; it only changes later canSubscribe checks.
     */
    var paused = false
    var position = PositionDataHolder.empty()
        private set

    override fun onError(errorMessage: String?, requestId: String?) {
        AppFacade.runLater {
            // responses of a replaced request are ignored
            if (requestId == null || requestId == this.requestId) {
                // An error clears the position instead of keeping the last known values.
                resetPosition()
            }
        }
    }

    override fun onPosition(position: PositionDataHolder, requestId: String?) {
        AppFacade.runLater {
            if (requestId == null || requestId == this.requestId) {
                setPosition(position)
            }
        }
    }

    fun canSubscribe() = !Account.isEmpty(account) && StringUtils.isNotEmpty(currency) && !paused

    fun resetPosition() {
        position = PositionDataHolder.empty()
        listener.onPosition(position)
    }

    private fun setPosition(position: PositionDataHolder) {
        this.position = PositionDataHolder.merge(this.position, position)
        listener.onPosition(this.position)
    }

    fun activate() {
        active = true
        if (canSubscribe()) {
            subscribe(requireNotNull(account), requireNotNull(currency))
            subscribed = true
        }
    }

    fun deactivate() {
        active = false
        if (subscribed) {
            unsubscribe(requireNotNull(account))
            subscribed = false
        }
    }

    fun subscribe(account: Account, currency: String) {
        // Resets first, so the previous account's values are never merged with the new ones.
        resetPosition()
        AccountPositionRequest.create(currency, account).also {
            requestId = Control.getInstance().sendMessage(it, PositionForAccountListener(this))
        }
    }

    fun unsubscribe(account: Account) {
        resetPosition()
        // Storing this request's id makes late answers to the earlier subscribe fail the id check
        // in onPosition and onError.
        AccountPositionRequest.create(null, account).also {
            requestId = Control.getInstance().sendMessage(it, PositionForAccountListener(null))
        }
    }

    fun updateAccount(account: Account?, currency: String?, paused: Boolean) {
        if (StringUtils.equals(account, this.account) && currency == this.currency && this.paused == paused) {
            return
        }
        // Captured before the overwrite because the live subscription belongs to the old account.
        val prevAccount = this.account
        this.account = account
        this.currency = currency
        this.paused = paused
        if (active) {
            if (subscribed) {
                unsubscribe(requireNotNull(prevAccount))
                subscribed = false
            }
            // While inactive, only the fields are updated; activate subscribes later with them.
            if (canSubscribe()) {
                subscribe(requireNotNull(this.account), requireNotNull(this.currency))
                subscribed = true
            }
        }
    }

    /**
     * Sends the current position to the listener again without changing it.
     */
    fun publishPosition() {
        listener.onPosition(this.position)
    }
}
