/*
 * Builds "AP" FIX messages for account data in two forms. The first is a key request carrying a
 * JSON payload. createWithKeys builds it, subscribe adds an optional currency, and unsubscribe
 * sends an empty key set. The second is a cash query from createCashQuery, which has CASH_QUERY
 * set to true and no payload. Each message gets a fresh id and request type "A".
 */
package orders

import app.xml.tags.AlertFieldIds
import app.fix.FixMessage
import org.json.JSONArray
import org.json.JSONObject
import app.logging.StringUtils

class AccountRequest : FixMessage("AP") {

    companion object Factory {
        fun createWithKeys(
            keySet: Set<*>,
            accountOrAllocId: String,
            requestId: String?,
            sendSettledCash: Boolean
        ): AccountRequest {
            val accountRequest = AccountRequest()
            accountRequest.addNewId()
            accountRequest.addField(AlertFieldIds.REQUEST_TYPE.of("A"))
            // The payload looks like {"send_settled_cash":true,"account_keys":["a","b"]}, and the
            // settled-cash entry is present only when requested.
            val payload = JSONObject()
            if (sendSettledCash)
                payload.put("send_settled_cash", true)
            payload.put("account_keys", JSONArray(keySet))
            accountRequest.addField(AlertFieldIds.JSON_PARAMS.of(payload.toString()))
            accountRequest.addField(AlertFieldIds.ACCOUNT_OR_ALLOC_ID.of(accountOrAllocId))
            accountRequest.addField(AlertFieldIds.CASH_QUERY.of(false))
            // subscribe and unsubscribe both pass null here, so only direct callers of
            // createWithKeys can attach a request id.
            if (StringUtils.isNotEmpty(requestId))
                accountRequest.addField(AlertFieldIds.REQUEST_ID.of(requestId))
            return accountRequest
        }

        /**
         * A key request for the account's data, in the given currency when there is one.
         */
        fun subscribe(keys: Set<String>, accountOrAllocId: String, currency: String?, sendSettledCash: Boolean): AccountRequest {
            val accountRequest = createWithKeys(keys, accountOrAllocId, null, sendSettledCash)
            // A null or empty currency leaves the CURRENCY field out of the message.
            if (StringUtils.isNotEmpty(currency))
                accountRequest.addField(AlertFieldIds.CURRENCY.of(currency))
            return accountRequest
        }

        /**
         * A key request with no keys, which ends the account's subscription.
         */
        fun unsubscribe(accountOrAllocId: String): AccountRequest =
            createWithKeys(emptySet<String>(), accountOrAllocId, null, false)

        /**
         * Unlike createWithKeys, this sends no keys, no JSON payload and no request id.
         */
        fun createCashQuery(accountOrAllocId: String): AccountRequest {
            val accountRequest = AccountRequest()
            accountRequest.addNewId()
            accountRequest.addField(AlertFieldIds.REQUEST_TYPE.of("A"))
            accountRequest.addField(AlertFieldIds.ACCOUNT_OR_ALLOC_ID.of(accountOrAllocId))
            accountRequest.addField(AlertFieldIds.CASH_QUERY.of(true))
            return accountRequest
        }

    }
}
