/*
 * Shows bid, ask and last prices with their sizes and exchanges for a Record, inside a panel that
 * switches between a collapsed and an expanded header, or gives the whole area to an
 * EventContractPanel when the record is a forecast product. bindRecord is the entry point: it
 * remembers the record, picks forecast or regular mode, re-applies the saved expanded state and
 * fills the fields through bindFields, which calls updateFromSnapshot for VDR or snapshot data.
 * The expanded flag lives in the UserPersistentStorage settings and is shared by init, both
 * chevron listeners and bindRecord. The exchange labels open a popup built at click time from the
 * last bound record.
 */
package app.pricepanel

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.activity.base.EventContractPanel
import app.logging.StringUtils
import app.quoteinfo.ui.BboExchangesDialog
import app.quoteinfo.ui.SnapshotDialog
import atws.app.R
import atws.shared.activity.orders.OrderUtils
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.BaseUIUtil
import control.ExchangeUtils
import control.Record
import utils.DateUtils2

/**
 * Every child view is looked up once at construction, and later binds reuse these references.
 */
class FullPricePanel(private val pricePanelView: View) : PricePanelView {

    // Collapsed state views
    private val collapsedContainer = pricePanelView.findViewById<View>(R.id.collapsedContainer)
    private val collapsedLastPriceField: TextView = collapsedContainer.findViewById(R.id.collapsedLastPriceField)
    private val collapsedReloadButton: ImageView = collapsedContainer.findViewById(R.id.collapsedVDRReloadButton)
    private val collapsedTimestamp: TextView = collapsedContainer.findViewById(R.id.collapsedVDRTimestamp)
    private val collapsedChevronButton: View = collapsedContainer.findViewById(R.id.collapsedChevronButton)

    // Expanded state views
    private val expandedContainer = pricePanelView.findViewById<View>(R.id.expandedContainer)
    private val expandedTopRow = expandedContainer.findViewById<View>(R.id.expandedTopRow)
    private val expandedSnapshotTitle: View = expandedTopRow.findViewById(R.id.expandedConsolidatedSnapshotTitle)
    private val expandedReloadButton = expandedTopRow.findViewById<View>(R.id.expandedVDRReloadButton)
    private val expandedTimestamp: TextView = expandedTopRow.findViewById(R.id.expandedVDRTimestamp)
    private val expandedChevronButton = expandedTopRow.findViewById<View>(R.id.expandedChevronButton)

    // Bid/Ask/Last container views
    private val bidAskLastContainer = pricePanelView.findViewById<View>(R.id.bidAskLastContainer)
    private val lastPriceField: TextView = bidAskLastContainer.findViewById(R.id.lastPriceField)
    private val askPriceField: TextView = bidAskLastContainer.findViewById(R.id.askPriceField)
    private val bidPriceField: TextView = bidAskLastContainer.findViewById(R.id.bidPriceField)
    private val lastSizeField: TextView = bidAskLastContainer.findViewById(R.id.lastSizeField)
    private val askSizeField: TextView = bidAskLastContainer.findViewById(R.id.askSizeField)
    private val bidSizeField: TextView = bidAskLastContainer.findViewById(R.id.bidSizeField)
    private val lastBboeField: TextView = bidAskLastContainer.findViewById(R.id.lastBBOEField)
    private val askBboeField: TextView = bidAskLastContainer.findViewById(R.id.askBBOEField)
    private val bidBboeField: TextView = bidAskLastContainer.findViewById(R.id.bidBBOEField)
    private val lastBboeHelpField: View = bidAskLastContainer.findViewById(R.id.lastBBOEhelpField)
    private val askBboeHelpField: View = bidAskLastContainer.findViewById(R.id.askBBOEhelpField)
    private val bidBboeHelpField: View = bidAskLastContainer.findViewById(R.id.bidBBOEhelpField)

    // Forecast/event contract views (delegated to EventContractPanel)
    private val priceDelegate = EventContractPanel(pricePanelView)

    /**
     * Holds the last non-null record given to bindRecord; the exchange popups and content
     * descriptions read it, so before the first bind they get a null symbol and exchange.
     */
    private var currentRecord: Record? = null

    init {
        // Restore saved expanded/collapsed state
        val isExpanded = UserPersistentStorage.getSettings()?.isPricePanelExpanded() ?: false
        // Without settings the panel starts collapsed, and exactly one of the two header
        // containers is visible.
        collapsedContainer.visibility = if (!isExpanded) View.VISIBLE else View.GONE
        expandedContainer.visibility = if (!isExpanded) View.GONE else View.VISIBLE

        // Set up click listeners
        collapsedChevronButton.setOnClickListener {
            // When settings are unavailable the click does nothing, so the visible state only
            // changes together with the saved flag.
            val settings = UserPersistentStorage.getSettings()
            if (settings != null) {
                settings.setPricePanelExpanded(true)
                collapsedContainer.visibility = View.GONE
                expandedContainer.visibility = View.VISIBLE
            }
        }

        expandedChevronButton.setOnClickListener {
            val settings = UserPersistentStorage.getSettings()
            if (settings != null) {
                settings.setPricePanelExpanded(false)
                collapsedContainer.visibility = View.VISIBLE
                expandedContainer.visibility = View.GONE
            }
        }

        // Exchange field click handlers - show the exchanges popup at the clicked view
        lastBboeHelpField.setOnClickListener { copyLastPrice(it) }

        lastBboeField.setOnClickListener { copyLastPrice(it) }

        askBboeHelpField.setOnClickListener { copyAskPrice(it) }

        askBboeField.setOnClickListener { copyAskPrice(it) }

        bidBboeHelpField.setOnClickListener { copyBidPrice(it) }

        bidBboeField.setOnClickListener { copyBidPrice(it) }
    }

    override fun bindRecord(record: Record?) {
        // A null record leaves the panel showing whatever was bound before.
        record ?: return

        // Stored before bindFields runs because bindFields builds the help icons' content
        // descriptions from currentRecord's symbol.
        if (currentRecord != record) {
            currentRecord = record
        }

        // Check if this is a forecast/event product
        val isForecast = OrderUtils.isForecastEnabled(record)

        // Update visibility based on isForecast
        priceDelegate.setDataVisible(isForecast)

        // The forecast branch hides all three price containers, so the regular branch must restore
        // them, reading the saved expanded flag again instead of assuming the last shown state.
        if (isForecast) {
            // Forecast/Event products: show forecast view only
            BaseUIUtil.setVisibleOrGoneAll(false, collapsedContainer, expandedContainer, bidAskLastContainer)
            priceDelegate.bindRecord(record)
        } else {
            val isExpanded = UserPersistentStorage.getSettings()?.isPricePanelExpanded() ?: false
            collapsedContainer.visibility = if (!isExpanded) View.VISIBLE else View.GONE
            expandedContainer.visibility = if (!isExpanded) View.GONE else View.VISIBLE
            bidAskLastContainer.visibility = View.VISIBLE
            bindFields(record)
        }
    }

    /**
     * Uses the interface default: "100" becomes " x 100", or "100 x " in a right-to-left layout,
     * and null or empty gives an empty string.
     */
    override fun formatQuantity(qty: String?): String {
        return super.formatQuantity(qty)
    }

    /**
     * Only the event contract delegate is stopped.
     */
    override fun dispose() {
        priceDelegate.stop()
    }

    override fun getPriceDelegate(): EventContractPanel? = priceDelegate

    override fun setLabel(label: String?) {
        // FullPricePanel does not support label setting (no priceLabel view)
        // This method is added for interface compatibility
    }

    /**
     * Both text builders use the interface defaults and are called by bindFields on every regular
     * bind.
     */
    override fun buildLastPriceText(record: Record): CharSequence = super.buildLastPriceText(record)

    override fun buildBidAskText(bidAskStr: String?, currencyCode: String?): CharSequence = super.buildBidAskText(bidAskStr, currencyCode)

    /**
     * VDR is checked first, so a record that reports both sources gets only VDR handling; a record
     * with neither source leaves the timestamps and reload buttons untouched.
     */
    override fun updateFromSnapshot(record: Record) {
        when {
            ExchangeUtils.isVdrSource(record.marketDataAvailability) -> {
                updateVdrTimestamp(record)
            }
            ExchangeUtils.isSnapshotSource(record.marketDataAvailability) -> {
                updateSnapshotTimestamp(record)
            }
        }
    }

    /**
     * One listener serves both reload buttons, so reloading works in either header state.
     */
    override fun setOnIconClickListener(listener: View.OnClickListener) {
        collapsedReloadButton.setOnClickListener(listener)
        expandedReloadButton.setOnClickListener(listener)
    }

    /**
     * For VDR the reload buttons are hidden, not disabled, while the stream is off, and the
     * timestamps show "--" until a VDR time is present; when VDR is not enabled, both timestamps
     * are cleared and all four reload and timestamp views are hidden.
     */
    private fun updateVdrTimestamp(record: Record) {

        if (record.isVdrEnabled) {
            val isStreamOff = record.streamOffFlag.get()

            collapsedReloadButton.visibility = if (isStreamOff) View.GONE else View.VISIBLE
            expandedReloadButton.visibility = if (isStreamOff) View.GONE else View.VISIBLE

            collapsedTimestamp.visibility = View.VISIBLE
            expandedTimestamp.visibility = View.VISIBLE

            val vdrTimestamp = record.vdrTimestamp
            if (vdrTimestamp != null) {
                val fmt = DateUtils2.getTimeFormat()
                val timestamp = SnapshotDialog.formatTimestamp(vdrTimestamp, fmt, true)
                collapsedTimestamp.text = timestamp
                expandedTimestamp.text = timestamp
            } else {
                collapsedTimestamp.text = "--"
                expandedTimestamp.text = "--"
            }
        } else {
            collapsedTimestamp.text = ""
            expandedTimestamp.text = ""

            collapsedTimestamp.visibility = View.GONE
            expandedTimestamp.visibility = View.GONE

            collapsedReloadButton.visibility = View.GONE
            expandedReloadButton.visibility = View.GONE
        }
    }

    /**
     * For snapshots the reload buttons stay in place but are disabled while the stream is off, and
     * both timestamps show the stream-off label instead of a time; otherwise the time is taken
     * from record.vdrTimestamp and formatted as in the VDR case.
     */
    private fun updateSnapshotTimestamp(record: Record) {

        val isStreamOff = record.streamOffFlag.get()
        val enableSnapshot = !isStreamOff

        // Reload buttons are disabled while the stream is off
        collapsedReloadButton.isEnabled = enableSnapshot
        expandedReloadButton.isEnabled = enableSnapshot

        if (!isStreamOff) {
            val snapshotTimestamp = record.vdrTimestamp
            if (snapshotTimestamp != null) {
                val fmt = DateUtils2.getTimeFormat()
                val time = SnapshotDialog.formatTimestamp(snapshotTimestamp, fmt, true)
                collapsedTimestamp.text = time
                expandedTimestamp.text = time
            } else {
                collapsedTimestamp.text = "--"
                expandedTimestamp.text = "--"
            }
        } else {
            val streamOffText = SnapshotDialog.STREAM_OFF_LABEL
            collapsedTimestamp.text = streamOffText
            expandedTimestamp.text = streamOffText
        }
    }

    private fun bindFields(record: Record) {
        val isVdr = ExchangeUtils.isVdrSource(record.marketDataAvailability)
        val isSnapshot = ExchangeUtils.isSnapshotSource(record.marketDataAvailability)
        val isSnapshotOrVdr = isVdr || isSnapshot

        BaseUIUtil.setInvisibleOrVisibleAll(isSnapshotOrVdr, expandedSnapshotTitle)
        // Visibility is set here first; for VDR records updateFromSnapshot then sets the reload
        // button and timestamp visibility again, so its choices win.
        BaseUIUtil.setInvisibleOrVisibleAll(isSnapshot, expandedReloadButton, expandedTimestamp, collapsedTimestamp, collapsedReloadButton)

        if (isSnapshotOrVdr)
            updateFromSnapshot(record)

        // Ask and bid fall back to the default currency when the record has none;
        // buildLastPriceText applies the same fallback on its own.
        var currencyCode = record.currencyCode
        if (currencyCode == null)
            currencyCode = record.defaultCurrencyCode

        // One built text feeds both the collapsed and the expanded last price field.
        val lastPriceStr = buildLastPriceText(record)
        collapsedLastPriceField.text = lastPriceStr
        lastPriceField.text = lastPriceStr

        askPriceField.text = buildBidAskText(record.askPrice, currencyCode)

        bidPriceField.text = buildBidAskText(record.bidPrice, currencyCode)

        lastSizeField.text = formatQuantity(record.lastSize)
        askSizeField.text = formatQuantity(record.askSize)
        bidSizeField.text = formatQuantity(record.bidSize)

        val lastExchanges = record.getLastExchange()
        lastBboeField.text = lastExchanges
        lastBboeHelpField.contentDescription = BboExchangesDialog.buildExchangesText(currentRecord?.symbol, lastExchanges)
        // An empty exchange string hides both the exchange text and its help icon, and the help
        // icon's content description carries the same text the popup would show.
        BaseUIUtil.setVisibleOrGoneAll(!StringUtils.isEmpty(lastExchanges), lastBboeHelpField, lastBboeField)

        val askBboeVal = record.getAskExchange()
        askBboeField.text = askBboeVal
        askBboeHelpField.contentDescription = BboExchangesDialog.buildExchangesText(currentRecord?.symbol, askBboeVal)
        BaseUIUtil.setVisibleOrGoneAll(!StringUtils.isEmpty(askBboeVal), askBboeHelpField, askBboeField)

        val bidBboeVal = record.getBidExchange()
        bidBboeField.text = bidBboeVal
        bidBboeHelpField.contentDescription = BboExchangesDialog.buildExchangesText(currentRecord?.symbol, bidBboeVal)
        BaseUIUtil.setVisibleOrGoneAll(!StringUtils.isEmpty(bidBboeVal), bidBboeHelpField, bidBboeField)
    }

    /**
     * Reads currentRecord when clicked, so the popup reflects the most recent bind rather than
     * anything captured when the listener was set in init.
     */
    private fun copyLastPrice(view: View) {
        val exchangesText = BboExchangesDialog.buildExchangesText(currentRecord?.symbol, currentRecord?.getLastExchange())
        BaseUIUtil.showPopupAtLocation(view, exchangesText)
    }

    /**
     * Same as copyLastPrice, but for the ask exchange.
     */
    private fun copyAskPrice(view: View) {
        val exchangesText = BboExchangesDialog.buildExchangesText(currentRecord?.symbol, currentRecord?.getAskExchange())
        BaseUIUtil.showPopupAtLocation(view, exchangesText)
    }

    /**
     * Same as copyLastPrice, but for the bid exchange.
     */
    private fun copyBidPrice(view: View) {
        val exchangesText = BboExchangesDialog.buildExchangesText(currentRecord?.symbol, currentRecord?.getBidExchange())
        BaseUIUtil.showPopupAtLocation(view, exchangesText)
    }
}
