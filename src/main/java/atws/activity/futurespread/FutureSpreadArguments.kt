/*
 * Reads the contract id, exchange and symbol for a future spread screen from a fragment's argument
 * Bundle. Missing id or exchange become empty strings, while a missing symbol stays null.
 */
package atws.activity.futurespread

import android.os.Bundle
import app.contracts.ComboContract
import futurespread.ExchangeHelper
import app.logging.StringUtils

class FutureSpreadArguments(
        val conid: String,
        val exchange: String,
        val symbol: String?) {

    companion object {
        fun fromBundle(arguments: Bundle): FutureSpreadArguments {
            return FutureSpreadArguments(
                    readConid(arguments),
                    readExchange(arguments),
                    arguments.getString("atws.activity.symbol"))
        }

        private fun readConid(bundle: Bundle): String {
            // The stored value is a combined conid/exchange string; ComboContract parses it, and
            // only its numeric conId is kept as text. If it is null, the result is "".
            return bundle.getString("atws.activity.conidExchange").let { conidExchange ->
                if (StringUtils.isNotNull(conidExchange)) {
                    ComboContract(conidExchange!!).conId.toString()
                } else ""
            }
        }

        private fun readExchange(bundle: Bundle): String {
            // Only the first exchange is used; an empty list gives "". The !! throws if the first
            // entry is null.
            return ExchangeHelper.getExchangesFromBundle(bundle).let { list ->
                if (list.isNotEmpty()) list[0]!! else ""
            }
        }
    }
}
