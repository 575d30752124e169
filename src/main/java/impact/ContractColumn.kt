/*
 * Defines a portfolio table column that shows a contract symbol and binds each row's contract
 * details into a reusable cell holder. The constructor fixes the header layout and picks one of
 * two cell layouts by app type. `createCell` hands each cell view to a `ContractHolder`. On every
 * bind, `onRowBound` fills the description, external position, event badge, position label and
 * text, wrap width, add-info layout and company logo, in that order. Subclasses change the
 * contract-specific parts by overriding `bindDescription`, `bindContractLayout` and
 * `describePosition`.
 */
package impact

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import atws.activity.portfolio.ContractDetailsColumn
import atws.activity.portfolio.ContractDetailsColumn.PositionRowHolder
import atws.app.R
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.ContractAddInfoCellLayout
import atws.shared.ui.table.FieldIdsProvider
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil
import app.contracts.ComboContract
import app.contracts.SecurityType
import control.AppType
import app.impact.icons.MarketDataField
import portfolio.PortfolioRow
import portfolio.Position
import sharedtext.TextResolver
import align.Alignment
import app.logging.StringUtils

/**
 * The cell layout is chosen once, when the column is built: global-trader apps get the global
 * portfolio layout and all others get the impact market data layout.
 */
open class ContractColumn(headerText: String?, columnWidth: Int) : ContractDetailsColumn(
    headerText,
    columnWidth,
    R.layout.impact_symbol_header_cell,
    when {
        AppType.globalTrader() -> R.layout.global_portfolio_contract_and_addinfo
        else -> R.layout.impact_market_data_contract_and_addinfo
    }, TextResolver.getText()
), FieldIdsProvider {

    init {
        setColorRule(Alignment.DEFAULT)
    }

    override fun applyToView(textView: TextView?) {
        if (null == textView) return
        textView.text = displayText
        textView.gravity = gravity
    }

    // Tells the table, through `FieldIdsProvider`, which market data fields this column's cells
    // depend on.
    override fun getFieldIds(): Array<Int> =
        arrayOf(MarketDataField.tag470, MarketDataField.tag45, MarketDataField.tag135, MarketDataField.tag447)

    override fun createCell(view: View): ColumnRenderer {
        return ContractHolder(view)
    }

    // Views are looked up once per cell. A lookup can return null when the chosen layout lacks
    // that view, so every use below either checks for null or uses a safe call.
    open class ContractHolder(view: View) : PositionRowHolder(view) {
        val rootView: View = view
        val extPositionHolder = view.findViewById<TextView>(R.id.ext_pos_holder)
        val addInfoLayout: ContractAddInfoCellLayout? = view.findViewById(R.id.icon)
        val currencyFlag: ImageView? = view.findViewById(R.id.currency_flag)
        val companyLogo: ImageView? = view.findViewById(R.id.company_logo)
        val positionLabel = view.findViewById<TextView>(R.id.position_label)
        val positionText = view.findViewById<TextView>(R.id.position)
        val eventBadge = view.findViewById<TextView>(R.id.event_contract_badge)

        override fun onRowBound(pRow: PortfolioRow) {
            val descTf = descriptionView
            if (descTf != null) {
                bindDescription(pRow, descTf)
            }
            val strExtPosition = pRow.extPosition

            if (null != extPositionHolder) {
                BaseUIUtil.setTextWithColorTag(extPositionHolder, strExtPosition)
            }

            if (null != eventBadge) {
                BaseUIUtil.updateSideLabel(eventBadge, pRow.isEventContract, pRow.position?.eventContractSide, true)
            }
            positionLabel?.bindPositionVisibility(pRow)
            positionText?.let { bindPositionText(pRow, it) }
            // The wrap flag is true when there is no external position view or the row's external
            // position is empty. For example, with the view present and a non-empty external
            // position, the flag is false.
            BaseUIUtil.setWrapWidth(
                contentView(),
                null == extPositionHolder || StringUtils.isEmpty(strExtPosition)
            )
            bindContractLayout(pRow)
            bindCompanyLogo(pRow)
        }

        /**
         * Stocks and crypto hide the description view entirely. Other types use the row
         * description and fall back to the position's contract description. If both are empty,
         * `setTextIfNotEmpty` hides the view.
         */
        open fun bindDescription(pRow: PortfolioRow, descriptionTf: TextView) {
            val secType = pRow.securityType
            if (SecurityType.isStock(secType) || SecurityType.isCrypto(secType)) {
                descriptionTf.visibility = View.GONE
            } else {
                var description = pRow.getDescription()
                if (StringUtils.isEmpty(description)) {
                    val position = pRow.position
                    description = position?.contractDescription
                }
                showDescriptionOnUi(description, descriptionTf, true)
            }
        }

        /**
         * By default the add-info layout is shown and the currency flag is hidden.
         * `ContractInfoHolder` overrides this to show a flag instead.
         */
        open fun bindContractLayout(pRow: PortfolioRow) {
            if (null != addInfoLayout) {
                BaseUIUtil.setVisibleOrGone(addInfoLayout, true)
            }
            BaseUIUtil.setVisibleOrGone(currencyFlag, false)
        }

        /**
         * Starts from the base position text and, only when `OrderDisplayUtil.isOrderEligible`
         * accepts the row, reformats it with the relative size and the display exchange. A row
         * without combo legs, or without a position, passes false for the legs argument.
         */
        override fun describePosition(pRow: PortfolioRow): CharSequence {
            val formattedRelPosString = super.describePosition(pRow)
            val showRps =
                OrderDisplayUtil.isOrderEligible(
                    pRow.position?.relativePositionFlag,
                    pRow.contractId,
                    pRow.securityType?.getCode(),
                    pRow.position?.getCommodityName(),
                    pRow.extPosition, pRow.positionSize,
                    pRow.position?.comboLegsDescription?.let { ComboContract(it).hasLegs() } ?: false
                )
            return when (showRps) {
                true -> OrderDisplayUtil.formatWithRelativeSize(
                    rootView.context,
                    formattedRelPosString,
                    pRow.getExchangeForDisplay(context)
                )
                false -> formattedRelPosString
            }
        }

        /**
         * The text is set through `Activity.runOnUiThread`, so callers on other threads, such as
         * async callbacks, can use it. When the context is null, nothing is set.
         */
        fun showDescriptionOnUi(
            description: String?, descriptionTf: TextView,
            singleLine: Boolean
        ) {
            (context as Activity?)?.runOnUiThread { descriptionTf.setTextIfNotEmpty(description, singleLine) }
        }

        /**
         * The position size is shown only for non-summary rows that carry a position; every other
         * row hides the view.
         */
        fun bindPositionText(row: PortfolioRow, positionText: TextView) {
            val position = row.position
            if (!row.isSummaryRow && null != position) {
                positionText.visibility = View.VISIBLE
                positionText.text = position.formattedPosition
            } else {
                positionText.visibility = View.GONE
            }
        }

        /**
         * The label is visible only when the row has a non-empty currency, is not a summary row
         * and has a position.
         */
        fun TextView.bindPositionVisibility(row: PortfolioRow) {
            val currencySvc: String? = row.currency
            val position: Position? = row.position
            if (!StringUtils.isEmpty(currencySvc) && !row.isSummaryRow && position != null) {
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }

        /**
         * The view's tag under `company_logo_key` holds the logo key of the bitmap currently
         * drawn. Whenever the placeholder is drawn or the logo is hidden, the tag is cleared, so
         * the next bind that has a bitmap always redraws.
         */
        fun bindCompanyLogo(pRow: PortfolioRow) {
            if (null == companyLogo) {
                return
            }
            val position: Position? = pRow.position
            if (position == null || position.isLogoHidden) {
                companyLogo.visibility = View.GONE
                companyLogo.setTag(R.integer.company_logo_key, null)
                return
            } else {
                companyLogo.visibility = View.VISIBLE
            }

            val companyName = position.companyName
            if (null == companyName || companyName.length == 0) {
                companyLogo.setImageResource(R.drawable.ic_company_logo_empty_line_chart)
                companyLogo.setTag(R.integer.company_logo_key, null)
                return
            }

            val newKey = pRow.logoKey
            // Returns early when the row's logo key equals the stored tag. Binding the same row
            // twice in a row therefore sets the bitmap only once.
            if (!StringUtils.notEquals(newKey, companyLogo.getTag(R.integer.company_logo_key))) {
                return
            }

            val logoBitmap = pRow.logoBitmap
            if (null != logoBitmap) {
                companyLogo.setImageBitmap(logoBitmap)
                companyLogo.setTag(R.integer.company_logo_key, newKey)
            } else {
                companyLogo.setImageResource(R.drawable.ic_company_logo_empty_line_chart)
                companyLogo.setTag(R.integer.company_logo_key, null)
            }
        }

        companion object {
            /**
             * A null or empty text hides the view; otherwise the view is shown, its single-line
             * mode is applied and the text is set.
             */
            fun TextView.setTextIfNotEmpty(text: String?, singleLine: Boolean) {
                if (StringUtils.isNotEmpty(text)) {
                    visibility = View.VISIBLE
                    setSingleLine(singleLine)
                    this.text = text
                } else {
                    visibility = View.GONE
                }
            }
        }
    }
}
