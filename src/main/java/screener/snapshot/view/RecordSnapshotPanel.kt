/*
 * Inflates a panel from a ViewStub and fills two link text views from a Record: an optional
 * bid/ask/last summary, and a load line showing the snapshot time, a loading message or a
 * not-allowed message. bind picks the path by the record's exchange: snapshot-supported exchanges
 * go through the snapshot-allowed check, and overnight-only ones get the load line directly. Each
 * path stores the record key, which a click on an exchange link in the summary reads to build its
 * popup text. setRefreshCallback hands a refresh action to the load view.
 */
package screener.snapshot.view

import resources.StringResources
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import control.ExchangeUtils
import control.Record
import app.quoteinfo.ui.BboExchangesDialog
import app.quoteinfo.ui.SnapshotDialog
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import utils.DateUtils2

/**
 * Snapshot controls panel, also shows snapshot data summary when specified.
 */
class RecordSnapshotPanel(parentView: View, private val showSnapshot: Boolean) {

    private val summaryView: LinkTextView
    private val loadView: LinkTextView
    /**
     * Root view inflated from the stub, holding both text views; bind hides it when the exchange
     * passes neither check.
     */
    private val container: View
    /**
     * Read when an exchange link is clicked, so it holds the key of the record last bound.
     */
    var recordKey: String? = null

    /**
     * Appends "<label> <price> x <size>", using "--" for a missing price or size. When an exchange
     * is given, it adds an HTML anchor whose href and text are both that exchange; for example,
     * price 10.5, size 200 and exchange NYSE give "<label> 10.5 x 200 <a href="NYSE">NYSE</a>".
     */
    private fun appendFieldSummary(sb: StringBuilder, header:Int, bid:String?, bidSize:String?, exch:String?) {
        val bidStr = bid ?: "--"
        val sizeStr = bidSize ?: "--"
        val fieldStr = "${StringResources.getString(header)} ${bidStr} x ${sizeStr}"
        sb.append(fieldStr)
        if(exch != null) {
            // We have exchange to show and interact with  - need to create html link
            sb.append(" <a href=\"${exch}\">${exch}</a>") // <a href="NYSE">NYSE</a>
        }
    }

    /**
     * Joins the bid, ask and last parts with ", " into one HTML string for bindSummary.
     */
    private fun buildSummary(record: Record): String {
        val sb = StringBuilder()
        appendFieldSummary(sb, StringIds.bidLabel, record.bid(), record.bidSize(), record.bidExchange())
        sb.append(", ")
        appendFieldSummary(sb, StringIds.askLabel, record.ask(), record.askSize(), record.askExchange())
        sb.append(", ")
        appendFieldSummary(sb, StringIds.lastLabel, record.last(), record.lastSize(), record.lastExchange())
        return sb.toString()
    }

    fun setRefreshCallback(snapshotRefreshCallback: Runnable) {
        loadView.setPreClickAction(snapshotRefreshCallback, true)
    }

    /**
     * Stores the record key for the link popup. While a snapshot is in progress it disables the
     * load view and shows the loading text. Otherwise it shows the formatted server time inside
     * the snapshotTimestamp string, or "--" when there is no time.
     */
    private fun bindLoadView(record: Record) {
        recordKey = record.recordKey()
        // Read once so the enabled state and the chosen text agree.
        val snapshotInProgress = record.snapshotInProgress().get()
        loadView.isEnabled = !snapshotInProgress
        loadView.visibility = View.VISIBLE
        if(!snapshotInProgress) {
            val serverTime = record.snapshotServerTime()
            val formattedTime =
                if (serverTime != null) SnapshotDialog.formatTimestamp(serverTime, DateUtils2.getTimeFormat(), false) else "--"
            loadView.setText(
                BaseUIUtil.htmlToSpanned(
                    StringResources.getFormattedString(
                        StringIds.snapshotTimestamp,
                        formattedTime
                    )
                ), TextView.BufferType.SPANNABLE)
        } else {
            loadView.text = StringResources.getString(StringIds.snapshotLoading)
        }
    }

    private fun bindSummary(record: Record) {
        if(showSnapshot) {
            summaryView.visibility = View.VISIBLE
            summaryView.text = BaseUIUtil.htmlToSpanned(buildSummary(record))
        } else {
            summaryView.visibility = View.GONE
        }
    }

    fun bindSnapshot(snapshotRecord: Record) {
        container.visibility = View.VISIBLE
        bindSummary(snapshotRecord)
        if(snapshotRecord.isSnapshotAllowed()) {
            bindLoadView(snapshotRecord)
        } else {
            recordKey = snapshotRecord.recordKey()
            loadView.setText(StringIds.snapshotNotAllowed)
            loadView.visibility = View.VISIBLE
        }
    }

    /**
     * Overnight path: there is no snapshot-allowed check, so the load line is always bound.
     */
    fun bindRecordSummary(snapshotRecord: Record) {
        container.visibility = View.VISIBLE
        bindLoadView(snapshotRecord)
        bindSummary(snapshotRecord)
    }

    /**
     * Binds the record according to which support check its exchange passes.
     */
    fun bindSnapshotRecord(snapshotRecord: Record) {
        // Snapshot support is checked first, so an exchange passing both checks takes the
        // bindSnapshot path.
        if(ExchangeUtils.isSnapshotSupported(snapshotRecord.exchange())) {
            bindSnapshot(snapshotRecord)
        } else if(ExchangeUtils.isOvernightSupported(snapshotRecord.exchange())) {
            bindRecordSummary(snapshotRecord)
        }
    }

    /**
     * Binds the record, or hides the whole panel when its exchange passes neither support check.
     */
    fun bind(record: Record) {
        val snapshotSupported = ExchangeUtils.isSnapshotSupported(record.exchange())
        val overnightSupported = ExchangeUtils.isOvernightSupported(record.exchange())
        if(snapshotSupported || overnightSupported) {
            bindSnapshotRecord(record)
        } else {
            container.visibility = View.GONE
            loadView.visibility = View.GONE
            summaryView.visibility = View.GONE
        }
    }

    /**
     * The layout resource must be set on the stub before inflate. The link interceptor reads
     * recordKey when the link is clicked, not when it is created, so the popup uses the record
     * bound last.
     */
    init {
        val stub = parentView.findViewById<ViewStub>(ViewIds.snapshotPanelStub)
        stub.layoutResource = LayoutIds.snapshotPanel
        container = stub.inflate()
        summaryView = container.findViewById<View>(ViewIds.snapshotSummary) as LinkTextView
        summaryView.setLinkInterceptor({
            val txt = BboExchangesDialog.buildExchangesText(recordKey, it)
            BaseUIUtil.showPopupAtLocation(summaryView, txt)
            true
        }, true)
        loadView = container.findViewById<View>(ViewIds.snapshotLoad) as LinkTextView
    }
}
