/*
 * A dialog that lets the user add event-contract quotes to a watchlist in one of three ways: only
 * the YES-side quotes, only the NO-side quotes, or all of them. Each button filters the list given
 * at construction and passes the result to one method. That method picks how the quotes are added
 * and then closes the dialog. Callers open it through showDialog, which builds and shows it in one
 * step.
 */
package atws.fragment.addtowatchlists

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.app.R
import atws.impact.quotes.ImpactQuotesUtils
import contract.ContractSelector
import control.AllowedFeatures
import control.AppType
import control.EventContractData
import app.quote.QuotePersistentItem

class AddToWatchlistChoiceDialog(
    private val quotes: List<QuotePersistentItem>,
    providedContext: Context,
    private val fragmentManager: FragmentManager
) : AlertDialog(providedContext) {

    /**
     * The layout must hold all three button views, since requireViewById throws when one is
     * missing.
     */
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.forecast_add_to_watchlist_selector, null)
        setView(view)
        view.requireViewById<TextView>(R.id.forecast_atw_add_yes).setOnClickListener { addYes() }
        view.requireViewById<TextView>(R.id.forecast_atw_add_no).setOnClickListener { addNo() }
        view.requireViewById<TextView>(R.id.forecast_atw_add_both).setOnClickListener { addAll() }
    }

    private fun addToWatchlist(quotes: List<QuotePersistentItem>) {
        // When the app is not the impact type, or the global trader setting is on, the user picks
        // the target lists in a bottom sheet. Otherwise the quotes go straight to the watchlist
        // with the ADD action, sent through the local broadcast manager.
        if (!AppType.impact() || AllowedFeatures.isGlobalTraderSettingEnabled()) {
            AddToWatchlistsBottomSheetDialogFragment.showQuotes(quotes, fragmentManager)
        } else {
            ImpactQuotesUtils.addContractsToWatchlist(
                quotes,
                ContractSelector.QuickAddToWatchlist.ADD,
                LocalBroadcastManager.getInstance(context)
            )
        }
        // The dialog is dismissed after either route, so one tap both adds and closes.
        dismiss()
    }

    private fun addAll() {
        addToWatchlist(quotes)
    }

    private fun addNo() {
        // Quotes whose side is not NO are left out; an empty result is still passed on.
        addToWatchlist(quotes.filter { it.ecSide == EventContractData.Side.NO }.toCollection(ArrayList()))
    }

    private fun addYes() {
        addToWatchlist(quotes.filter { it.ecSide == EventContractData.Side.YES }.toCollection(ArrayList()))
    }

    companion object {

        /**
         * This lets Java callers invoke it as a static method on the dialog class.
         */
        @JvmStatic
        fun showDialog(quotes: List<QuotePersistentItem>, context: Context, fragmentManager: FragmentManager) {
            AddToWatchlistChoiceDialog(quotes, context, fragmentManager).show()
        }
    }
}
