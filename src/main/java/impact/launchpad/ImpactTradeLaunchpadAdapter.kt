/*
 * Shows portfolio records as rows in the trade launchpad's recent-items list, one
 * RecentItemViewHolder per row. The adapter inflates the row layout. The holder lets the base
 * PortfolioRecordViewHolder bind the record first, then replaces the symbol text, formats and
 * colours the change column, and loads a company logo. A separate hook, onRowBound, shows or hides
 * a market-data status icon for the row's mode.
 */
package impact.launchpad

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.logging.StringUtils
import atws.activity.portfolio.BaseTradeLaunchpadFragment
import atws.activity.portfolio.PortfolioRecordAdapter
import atws.activity.portfolio.PortfolioSubscription
import atws.activity.tradelaunchpad.TradeLaunchpadFormatter
import atws.app.R
import atws.shared.logos.CompanyLogoCache
import atws.shared.util.AccessibilityHelper
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil
import control.Record
import utils.inflateView

class ImpactTradeLaunchpadAdapter(sub: PortfolioSubscription, context: Context) : PortfolioRecordAdapter(sub, context) {

    /**
     * Every view type inflates the same recent-item layout, so each row uses this holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RecentItemViewHolder(inflateView(parent, R.layout.impact_trade_launchpad_recent_item), this)

    class RecentItemViewHolder(itemView: View, adapter: ImpactTradeLaunchpadAdapter) : PortfolioRecordAdapter.PortfolioRecordViewHolder(itemView, adapter) {

        init {
            // Gives the whole row a button role for accessibility services, applied after a post
            // to the view.
            AccessibilityHelper.postSetButtonRoleDelegate(itemView)
        }

        private val companyLogo: ImageView = itemView.findViewById(R.id.company_logo)
        private val mktDataIndicator: ImageView = itemView.findViewById(R.id.mkt_data_indicator)

        override fun onRowBound(mode: Int) {
            // An icon resource of 0 means the mode has no icon, so the indicator is removed from
            // the layout instead of showing an empty image.
            val iconRes = BaseUIUtil.getImpactIconResByType(mode)
            if (iconRes == 0) {
                mktDataIndicator.visibility = View.GONE
            } else {
                mktDataIndicator.visibility = View.VISIBLE
                mktDataIndicator.setImageResource(iconRes)
                // The content description is set along with the icon so screen readers announce
                // the status that the image conveys.
                mktDataIndicator.contentDescription = BaseUIUtil.getStatusLabel(mode, false)
            }
        }

        override fun bindExtra(record: Record, position: Int, changeTV: TextView) {
            changeTV.text = TradeLaunchpadFormatter.formatSignedChange(record)
            // The colour depends on both the trend and the change text, so the text must be set
            // before the colour is chosen.
            changeTV.setTextColor(BaseUIUtil.getColorForTrendAndText(record.trend, record.changeText, changeTV.context))
        }

        override fun bindRecord(record: Record) {
            // The base binding runs first. The symbol text set below then overwrites whatever the
            // base class wrote into symbolView.
            super.bindRecord(record)
            // Falls back to an empty symbol when the record has no contract details.
            val symbol = record.contractDetails?.underlying ?: ""
            if (OrderDisplayUtil.isRecordEligible(record)) {
                // Eligible records show the underlying symbol combined with a record label, using
                // relative text sizing.
                symbolView.text = OrderDisplayUtil.formatWithRelativeSize(symbolView.context, symbol, BaseUIUtil.buildRecordLabel(symbolView.context, record))
            } else {
                symbolView.text = symbol
            }
            bindCompanyLogo(record)
        }

        private fun bindCompanyLogo(record: Record) {
            // A record with a blank symbol never requests a logo and shows the empty-company
            // placeholder straight away.
            if (StringUtils.isNotBlank(record.symbol)) {
                // The hash of the record key is passed with the request. The callback sets the
                // bitmap when it arrives, or the placeholder when it is null.
                CompanyLogoCache.requestLogoForItem(record, BaseTradeLaunchpadFragment.LOGO_TYPE, record.key.hashCode()) { bitmap ->
                    bitmap?.let {
                        companyLogo.setImageBitmap(it)
                    } ?: companyLogo.setImageResource(R.drawable.logo_empty_company)
                }
            } else {
                companyLogo.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }
}
