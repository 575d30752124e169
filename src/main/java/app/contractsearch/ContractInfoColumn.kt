/*
 * Builds the instrument column, whose cell shows a company logo, symbol-plus-exchange text, an
 * external position holder tag and a description line. It uses the contract_and_addinfo_with_icon
 * cell layout. createHolder gives each row view a ContractInfoHolder. Its bindData picks a display
 * name and a ComboContract, starts the logo request and fills the text views. Logo bitmaps come
 * back through the companion applyLogo, which receives the holder explicitly.
 */
package app.contractsearch

import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import resources.StringResources
import app.contracts.ComboContract
import app.contracts.SecurityType
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import app.model.ColumnItem
import app.model.ContractSource
import app.quotes2.QuotesTableRow
import atws.app.R
import atws.shared.logos.CompanyLogoManager
import atws.shared.ui.table.BaseColumn2
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.SymbolCellBase
import atws.shared.ui.table.TableColumn2
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil
import control.Record
import sharedtext.TextResolver
import utils.CommonUtils2

class ContractInfoColumn(title: String?, width: Int) : BaseColumn2(title, width, Gravity.START, R.id.COLUMN_0,
    arrayOf(TextResolver.getText())
) {

    /**
     * Both layouts are set in init, so they are in place before any header or holder is created.
     */
    init {
        setCellLayout(R.layout.contract_and_addinfo_with_icon)
        setHeaderLayout(R.layout.table_header_cell)
    }


    override fun applyToView(text: TextView?) {
        text?.apply {
            setText(getHeaderText())
            gravity = this@ContractInfoColumn.getGravity()
        }
    }

    override fun getFieldIds(): Array<Int>? {
        return arrayOf(
            MarketDataField.SYMBOL,
            MarketDataField.SEC_TYPE,
            MarketDataField.EXTERNAL_POSITION_HOLDER
        )
    }

    /**
     * The title comes from the INSTRUMENT string resource, while the header labels passed to the
     * constructor come from TextResolver.
     */
    override fun getTitle(): String = StringResources.getString(R.string.INSTRUMENT)

    override fun createHolder(rowView: View?): ColumnRenderer {
        return ContractInfoHolder(rowView)
    }

    class ContractInfoHolder(val rowView: View?) : SymbolCellBase(rowView) {

        val iconView: ImageView? = rowView?.findViewById(R.id.icon)
        val extPosHolderView: TextView? = rowView?.findViewById(R.id.ext_pos_holder)
        /**
         * Optional description line; when absent, the assignment in bindData is skipped by the
         * safe call.
         */
        val descriptionView: TextView? = rowView?.findViewById(R.id.DESCRIPTION)

        override fun bindData(row: ColumnItem) {
            // Rows that are not non-selectable TableColumn2 only get their symbol cleared; logo,
            // holder and description keep their old values.
            if (row is TableColumn2 && !row.isSelectable) {
                var text: CharSequence
                var combo: ComboContract?

                val tc = row as TableColumn2
                val cs = (row as? ContractSource)?.contract

                if (cs is Record) {
                    // The Record's own contract is preferred for the logo, and the row's formatter
                    // is the fallback.
                    combo = cs.contract ?: tc.formatter
                    // forex contracts show the local symbol, others the alias
                    val name = if (SecurityType.isForex(cs.market)) cs.localSymbol else cs.alias
                    // Unlike AbstractSymbolColumn there is no eligibility check, so the exchange
                    // spannable is always built; a null name falls back to symbolOnlyString.
                    text = OrderDisplayUtil.symbolExchangeSpannableForImpact(rowView?.context, name ?: tc.symbolOnlyString, tc.getText(context))
                } else {
                    combo = tc.formatter
                    // Without a Record, the row's symbolOnlyString and formatter are the only
                    // sources.
                    text = OrderDisplayUtil.symbolExchangeSpannableForImpact(rowView?.context, tc.symbolOnlyString, tc.getText(context))
                }

                loadLogo(combo, tc.key2)
                setSymbolText(CommonUtils2.nullToEmpty(text))

                if (extPosHolderView != null) {
                    // Skipped entirely when the layout has no ext_pos_holder view.
                    BaseUIUtil.setTextWithColorTag(extPosHolderView, tc.description5)
                }

                // Only QuotesTableRow rows supply a recordId; every other row sets an empty
                // string, so a reused view does not keep stale text.
                descriptionView?.text = (row as? QuotesTableRow)?.recordId ?: ""

            } else {
                setSymbolText("")
            }
        }


        fun loadLogo(combo: ComboContract?, symbol: String?) {
            // A missing combo or an empty conId gives no id to request, so the placeholder goes in
            // at once.
            if (combo == null || StringUtils.isNullOrEmpty(combo.conId)) {
                /* clear old logo */
                iconView?.setImageResource(R.drawable.logo_empty_company)
            } else {
                // The icon view's hashCode, or 0 without an icon, is passed along with the conId,
                // and the result is routed to applyLogo for this holder.
                CompanyLogoManager.getInstance().requestLogoForConidSize(
                    combo.conId,
                    CompanyLogoManager.CompanyLogoType.MARK_SMALL,
                    iconView?.hashCode() ?: 0
                ) { bitmap ->
                    applyLogo(this, bitmap)
                }
            }
        }

        companion object {
            /**
             * A null bitmap falls back to the empty company placeholder, so the icon is never left
             * showing another contract's logo.
             */
            fun applyLogo(holder: ContractInfoHolder, bitmap: Bitmap?) {
                if (bitmap != null) {
                    holder.iconView?.setImageBitmap(bitmap)
                } else {
                    holder.iconView?.setImageResource(R.drawable.logo_empty_company)
                }
            }
        }
    }
}
