/*
 * Shows one quote row's symbol, exchange label, position text, description and company logo, and
 * reports taps on it to a RecordSelectionListener. The root view is hidden until bind sets
 * currentRecord and fills the views. A shared CompanyLogoManager listener, added by registerLogo
 * and removed by unregisterLogo, reloads the logo of whatever record is bound. Each bind also asks
 * the manager to download a logo, once per logoKey per holder.
 */
package app.contractsearch

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import app.contracts.ComboContract
import app.contracts.SecurityType
import app.logging.StringUtils
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.shared.logos.CompanyLogoManager
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil
import control.Record
import ixrivik.BaseRemoteFileDownloader
import utils.CommonUtils2
import utils.OrderUiUtils

internal class CompanyLogoHolder(view: View) {
    private val root: View = view
    private val activeQuote: View = root.findViewById(R.id.active_quote)
    private val icon: ImageView = root.findViewById(R.id.icon)
    private val symbol: TextView = root.findViewById(R.id.SYMBOL)
    private val extPosHolder: TextView = root.findViewById(R.id.ext_pos_holder)
    private val description: TextView = root.findViewById(R.id.DESCRIPTION)
    /**
     * Keyed by record.logoKey. A true value means this holder has already requested that logo, so
     * rebinding the same record does not request it again. Entries are never removed.
     */
    private val logoCache = HashMap<Any?, Any?>()

    init {
        root.isVisible = false
    }

    /**
     * Fires for any finished download, not only this record's. It reloads the bound record's logo
     * on the UI thread, and does nothing before the first bind.
     */
    private val logoListener = BaseRemoteFileDownloader.DownloadListener2 { _, _ ->
        val record = currentRecord
        if (record == null) {
            return@DownloadListener2
        }
        BaseUIUtil.runOnUiThread { loadLogo(record.conidExchObj(), record.secTypeObj()) }
    }

    var currentRecord: Record? = null
    val isVisible get() = root.isVisible

    fun registerLogo() {
        CompanyLogoManager.getInstance().addListener(logoListener)
    }

    fun unregisterLogo() {
        CompanyLogoManager.getInstance().removeListener(logoListener)
    }

    /**
     * Resets the click target and logo on every call, so a holder can be rebound to another
     * record. loadLogo runs first, so a logo the manager already has shows at once.
     */
    fun bind(record: Record, listener: ImpactQuotesPredefinedFragment.RecordSelectionListener) = root.run {
        currentRecord = record
        root.isVisible = true
        val label = OrderUiUtils.getDisplayNameOrFallback(record)
        val type = record.secTypeObj()
        val exchange = record.conidExchObj().exchange
        val subType = record.subType
        val expiry = record.expiry
        val styledLabel = BaseUIUtil.getExchangeForDisplay(root.context, type, exchange, subType, expiry)
        symbol.text = OrderDisplayUtil.formatWithRelativeSize(root.context, label, styledLabel)
        BaseUIUtil.setTextWithColorTag(extPosHolder, record.extPositionText)
        description.text = record.description
        activeQuote.setOnClickListener { listener.onRecordSelected(record) }
        val contract = record.conidExchObj()
        val secType = record.secTypeObj()
        loadLogo(contract, secType)
        // Skips the download request when the symbol is empty, or when this holder already flagged
        // the key as requested.
        if (StringUtils.isNotEmpty(record.symbol) &&
            !CommonUtils2.valueOrDefaultBoolean(logoCache[record.logoKey] as Boolean?, false)
        ) {
            CompanyLogoManager.getInstance().requestLogo(record, CompanyLogoManager.CompanyLogoType.MARK_SMALL)
            logoCache[record.logoKey] = true
        }
    }

    /**
     * An empty conId shows the placeholder without contacting the manager.
     */
    private fun loadLogo(contract: ComboContract, secType: SecurityType) {
        if (StringUtils.isEmpty(contract.conId)) {
            icon.setImageResource(R.drawable.logo_empty_company)
        } else {
            val conId = contract.conId
            // icon.hashCode() is passed as an extra identifier tied to this ImageView. A null
            // bitmap falls back to the placeholder.
            CompanyLogoManager.getInstance().requestLogoForConidSize(
                conId,
                CompanyLogoManager.CompanyLogoType.MARK_SMALL,
                icon.hashCode()
            ) { bitmap ->
                if (bitmap != null) {
                    icon.setImageBitmap(bitmap)
                } else {
                    icon.setImageResource(R.drawable.logo_empty_company)
                }
            }
        }
    }
}
