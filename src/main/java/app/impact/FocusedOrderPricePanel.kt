/*
 * Shows last, bid and ask columns, each with a price, a size-and-BBO-exchange line and a help
 * button, plus a record snapshot panel, all looked up once when the panel is built. updateRecord
 * stores the record, then fills or clears the columns and binds the snapshot panel. The stored
 * record is read later, when a help button is tapped, to build that column's tooltip. Tapping a
 * price sends its displayed text to priceSetCallback, and the snapshot panel's refresh calls
 * snapshotRefreshRunnable.
 */
package app.impact

import resources.StringResources
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.quoteinfo.ui.BboExchangesDialog
import atws.app.R
import atws.shared.util.BaseUIUtil
import control.Record
import screener.snapshot.view.RecordSnapshotPanel

class FocusedOrderPricePanel(
    val container: ViewGroup,
    val snapshotRefreshRunnable: () -> Unit,
    val priceSetCallback: (price: String) -> Unit
) {
    val pricePanel = container.findViewById<View>(R.id.last_price_panel)
    /**
     * The three columns reuse the same child ids, so each label, field and button is looked up
     * inside its own column, and the label text is set once here.
     */
    val lastColumn = pricePanel.findViewById<ViewGroup>(R.id.focused_oe_last_column).apply {
        findViewById<TextView>(R.id.focused_oe_price_label).text = StringResources.getString(R.string.LAST)
    }
    val bidColumn = pricePanel.findViewById<ViewGroup>(R.id.focused_oe_bid_column).apply {
        findViewById<TextView>(R.id.focused_oe_price_label).text = StringResources.getString(R.string.BID)
    }
    val askColumn = pricePanel.findViewById<ViewGroup>(R.id.focused_oe_ask_column).apply {
        findViewById<TextView>(R.id.focused_oe_price_label).text = StringResources.getString(R.string.ASK)
    }

    val lastPriceField = lastColumn.findViewById<TextView>(R.id.focused_oe_price_field).apply {
        // Inside apply, this is the price TextView, so the click reads whatever text the field
        // shows at that moment.
        setOnClickListener { view -> onLastPriceClick(this, view) }
    }
    val bidPriceField = bidColumn.findViewById<TextView>(R.id.focused_oe_price_field).apply {
        setOnClickListener { view -> onBidPriceClick(this, view) }
    }
    val askPriceField = askColumn.findViewById<TextView>(R.id.focused_oe_price_field).apply {
        setOnClickListener { view -> onAskPriceClick(this, view) }
    }

    val lastSizeAndBboField = lastColumn.findViewById<TextView>(R.id.focused_oe_size_and_bbo_field)
    val bidSizeAndBboField = bidColumn.findViewById<TextView>(R.id.focused_oe_size_and_bbo_field)
    val askSizeAndBboField = askColumn.findViewById<TextView>(R.id.focused_oe_size_and_bbo_field)

    val lastBboHelpButton = lastColumn.findViewById<View>(R.id.focused_oe_bbo_help_button).apply {
        setOnClickListener { view -> showLastBboHelp(view) }
    }
    val bidBboHelpButton = bidColumn.findViewById<View>(R.id.focused_oe_bbo_help_button).apply {
        setOnClickListener { view -> showBidBboHelp(view) }
    }
    val askBboHelpButton = askColumn.findViewById<View>(R.id.focused_oe_bbo_help_button).apply {
        setOnClickListener { view -> showAskBboHelp(view) }
    }

    val snapshotPanel = RecordSnapshotPanel(container, false).apply {
        // The refresh request is forwarded to the constructor's runnable each time it fires.
        setRefreshCallback { snapshotRefreshRunnable() }
    }

    /**
     * The last record given to updateRecord, null until then or after a null update; the tooltip
     * handlers read it when tapped.
     */
    var currentRecord: Record? = null

    /**
     * For example, size "100" with exchange "ABC" gives "x100 · ABC", and an empty size with that
     * exchange gives the empty placeholder followed by " · ABC".
     */
    fun formatSizeAndBbo(size: String?, bboExch: String?): String {
        val formatted = StringBuilder()
        if (size.isNullOrEmpty()) formatted.append(Logger.EMPTY_VALUE)
        else formatted.append("x$size")

        if (!bboExch.isNullOrEmpty()) formatted.append(" · $bboExch")

        return formatted.toString()
    }

    /**
     * Leaves pricePanel's visibility and the snapshot panel's contents as they were.
     */
    fun clearFields() {
        lastPriceField.text = Logger.EMPTY_VALUE
        bidPriceField.text = Logger.EMPTY_VALUE
        askPriceField.text = Logger.EMPTY_VALUE
        lastSizeAndBboField.text = Logger.EMPTY_VALUE
        bidSizeAndBboField.text = Logger.EMPTY_VALUE
        askSizeAndBboField.text = Logger.EMPTY_VALUE
        lastBboHelpButton.visibility = View.GONE
        bidBboHelpButton.visibility = View.GONE
        askBboHelpButton.visibility = View.GONE
    }

    fun updateRecord(record: Record?) {
        currentRecord = record

        // A null record only clears the fields, while a non-null one also makes pricePanel visible
        // and rebinds the snapshot panel.
        if (record == null) { clearFields() } else {
            BaseUIUtil.setVisibleOrGoneAll(true, pricePanel)

            lastPriceField.text = record.lastPrice() ?: Logger.EMPTY_VALUE
            bidPriceField.text = record.bidPrice() ?: Logger.EMPTY_VALUE
            askPriceField.text = record.askPrice() ?: Logger.EMPTY_VALUE

            lastSizeAndBboField.text = formatSizeAndBbo(record.lastSize(), record.lastBboExchange())
            bidSizeAndBboField.text = formatSizeAndBbo(record.bidSize(), record.bidBboExchange())
            askSizeAndBboField.text = formatSizeAndBbo(record.askSize(), record.askBboExchange())

            // A help button appears only when its column has a BBO exchange, the same case in
            // which formatSizeAndBbo adds the exchange suffix.
            lastBboHelpButton.visibility =
                if (record.lastBboExchange().isNullOrEmpty()) View.GONE else View.VISIBLE
            bidBboHelpButton.visibility =
                if (record.bidBboExchange().isNullOrEmpty()) View.GONE else View.VISIBLE
            askBboHelpButton.visibility =
                if (record.askBboExchange().isNullOrEmpty()) View.GONE else View.VISIBLE

            snapshotPanel.bind(record)
        }
    }

    /**
     * Rebinds only the snapshot panel; currentRecord and the price columns keep their values.
     */
    fun updateSnapshotRecord(record: Record) {
        snapshotPanel.bindSnapshotRecord(record)
    }

    /**
     * The displayed text is sent rather than a value from the record, so after clearFields the
     * callback receives the empty placeholder.
     */
    private fun onLastPriceClick(textView: TextView, view: View) = priceSetCallback(textView.text.toString())
    private fun onBidPriceClick(textView: TextView, view: View) = priceSetCallback(textView.text.toString())
    private fun onAskPriceClick(textView: TextView, view: View) = priceSetCallback(textView.text.toString())

    private fun showLastBboHelp(view: View) {
        // Both arguments are null when no record has been set, since they are read from
        // currentRecord at tap time.
        BaseUIUtil.showTooltip(view, BboExchangesDialog.buildExchangesText(currentRecord?.exchangeData(), currentRecord?.lastBboExchange()))
    }

    private fun showBidBboHelp(view: View) {
        BaseUIUtil.showTooltip(view, BboExchangesDialog.buildExchangesText(currentRecord?.exchangeData(), currentRecord?.bidBboExchange()))
    }

    private fun showAskBboHelp(view: View) {
        BaseUIUtil.showTooltip(view, BboExchangesDialog.buildExchangesText(currentRecord?.exchangeData(), currentRecord?.askBboExchange()))
    }

}
