/*
 * Turns portfolio records into rows of the trade launchpad's recent list, optionally capped at
 * itemLimit rows. Each view holder binds the symbol, exchange, last price, a change badge and a
 * market data indicator, and tints text and badges by the record's market data show mode. Company
 * logos go into a bitmap cache owned by the adapter and shared by all its holders. On a cache miss
 * the row shows a placeholder and requests the logo asynchronously. The holder remembers which
 * logo key it is bound to, so a late callback for a recycled row is ignored.
 */
package atws.activity.tradelaunchpad

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import atws.activity.portfolio.BaseTradeLaunchpadFragment
import atws.activity.portfolio.PortfolioRecordAdapter
import atws.activity.portfolio.PortfolioSubscription
import atws.app.R
import atws.shared.logos.CompanyLogoManager
import atws.shared.util.BaseUIUtil
import app.logging.StringUtils
import control.Record
import utils.inflateView

class TradeLaunchpadRecentAdapter(sub: PortfolioSubscription, context: Context) : PortfolioRecordAdapter(sub, context) {

    /**
     * When null, the full count from the base adapter is shown; otherwise the smaller of the two,
     * e.g. limit 3 with 10 records shows 3, and limit 3 with 2 records shows 2.
     */
    var itemLimit: Int? = null
    /**
     * Keyed by the record's logo key; only non-null bitmaps are stored, and nothing here removes
     * entries.
     */
    val logoCache = mutableMapOf<String, Bitmap>()

    override fun getItemCount(): Int {
        return if (itemLimit == null) {
            super.getItemCount()
        } else {
            minOf(itemLimit!!, super.getItemCount())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentItemViewHolder {
        val view = parent.inflateView(R.layout.tws_trade_launchpad_recent_item)
        return RecentItemViewHolder(view, this)
    }

    inner class RecentItemViewHolder(view: View, adapter: TradeLaunchpadRecentAdapter) : PortfolioRecordAdapter.PortfolioRecordViewHolder(view, adapter) {
        val onSurfaceColor = BaseUIUtil.getThemeColorStateList(view.context, R.attr.colorOnSurface)
        val positiveContainerColor = BaseUIUtil.getThemeColorStateList(view.context, R.attr.colorPositiveContainer)
        val negativeContainerColor = BaseUIUtil.getThemeColorStateList(view.context, R.attr.colorNegativeContainer)
        val surfaceContainerHighColor = BaseUIUtil.getThemeColorStateList(view.context, R.attr.colorSurfaceContainerHigh)
        val onSurfaceTertiaryColor = BaseUIUtil.getThemeColorStateList(view.context, R.attr.colorOnSurfaceTertiary)

        val exchangeTV = view.findViewById<TextView>(R.id.exchange)
        val lastPriceTV = view.findViewById<TextView>(R.id.last_price)
        val companyLogoIV = view.findViewById<ImageView>(R.id.company_logo)
        val mktDataIndicator = view.findViewById<ImageView>(R.id.mkt_data_indicator)
        /**
         * Logo key of the record last bound to this holder; onLogoLoaded compares against it to
         * drop results that arrive after the row was rebound to another record.
         */
        private var boundLogoKey: String? = null

        override fun bindRecord(record: Record) {
            super.bindRecord(record)
            symbolView.text = record.contractDetails()?.underlying ?: ""
            record.exchange().let {
                exchangeTV.text = it
                exchangeTV.isVisible = StringUtils.isNotEmpty(it)
            }
            lastPriceTV.text = TradeLaunchpadFormatter.formatLastPrice(record)
            // Show modes 5 and 6 switch the price to the tertiary color, matching bindExtra, which
            // uses the same two modes for the halted label and the muted change badge.
            if (BaseUIUtil.getMktDataShowModeForRecord(record, record.exchange(), false).let { it == 5 || it == 6 }) {
                lastPriceTV.setTextColor(onSurfaceTertiaryColor)
            } else {
                lastPriceTV.setTextColor(onSurfaceColor)
            }
            loadCompanyLogo(record)
        }

        private fun loadCompanyLogo(record: Record) {
            record.getLogoKey().let { recordSymbol ->
                boundLogoKey = recordSymbol
                if (StringUtils.isNotEmpty(recordSymbol)) {
                    logoCache[recordSymbol]?.let {
                        companyLogoIV.setImageBitmap(it)
                        // A cache hit returns early, skipping both the placeholder and the logo
                        // request.
                        return
                    }
                    // The placeholder goes in first, so a recycled row does not keep the previous
                    // record's logo while the request is pending.
                    companyLogoIV.setImageResource(R.drawable.logo_empty_company)
                    CompanyLogoManager.getInstance().requestLogoForSize(
                            record,
                            BaseTradeLaunchpadFragment.LOGO_TYPE,
                            companyLogoIV.hashCode()
                    ) {
                        // The callback captures recordSymbol rather than the holder's current key,
                        // so onLogoLoaded can tell whether the row still shows this record.
                        onLogoLoaded(recordSymbol, this@RecentItemViewHolder, it)
                    }
                } else {
                    companyLogoIV.setImageResource(R.drawable.logo_empty_company)
                }
            }
        }

        private fun onLogoLoaded(symbol: String, holder: RecentItemViewHolder, bitmap: Bitmap?) {
            // The bitmap is cached even when the row has moved on, so the next bind of that symbol
            // hits the cache.
            if (bitmap != null) logoCache[symbol] = bitmap
            if (holder.boundLogoKey != symbol) return
            bitmap?.let {
                holder.companyLogoIV.setImageBitmap(it)
            } ?: holder.companyLogoIV.setImageResource(R.drawable.logo_empty_company)
        }

        override fun bindExtra(record: Record, changeMode: Int, changeTV: TextView) {
            // Mode 5 shows the halted label whatever the change value is.
            if (changeMode == 5) {
                changeTV.visibility = View.VISIBLE
                changeTV.setText(R.string.HALTED_C)
                changeTV.setTextColor(onSurfaceTertiaryColor)
                changeTV.backgroundTintList = surfaceContainerHighColor
            } else {
                record.change().let {
                    if (BaseUIUtil.isNonNumericPrice(it)) {
                        // INVISIBLE rather than GONE, so the badge keeps its layout space while
                        // hidden.
                        changeTV.visibility = View.INVISIBLE
                    } else {
                        changeTV.visibility = View.VISIBLE
                        changeTV.text = TradeLaunchpadFormatter.formatSignedChange(record)
                        if (changeMode == 6) {
                            changeTV.setTextColor(onSurfaceTertiaryColor)
                            changeTV.backgroundTintList = surfaceContainerHighColor
                        } else {
                            changeTV.setTextColor(BaseUIUtil.getColorByString(it, changeTV.context))
                            changeTV.backgroundTintList =
                                    if (BaseUIUtil.isNegativeValue(it)) negativeContainerColor else positiveContainerColor
                        }
                    }
                }
            }
        }

        override fun onRowBound(mdMode: Int) {
            BaseUIUtil.getImpactIconResByType(mdMode).let {
                // A resource id of 0 means there is no icon for this mode, so the indicator is
                // hidden.
                if (it == 0) {
                    mktDataIndicator.isVisible = false
                } else {
                    mktDataIndicator.isVisible = true
                    mktDataIndicator.setImageResource(it)
                }
            }
        }
    }
}
