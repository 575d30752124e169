/*
 * Shows a contract symbol cell with a company logo and an external position holder tag, and leaves
 * the cell layout to subclasses. The base class's init block calls setupColumns before any
 * subclass property initializer has run. createHolder gives each row view a SymbolCellHolder. Its
 * bindData takes the symbol text and a ComboContract from either a Record or the row itself, then
 * starts the logo request and writes the symbol and holder text.
 */
package app.contractsearch

import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.contracts.ComboContract
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import app.model.ColumnItem
import app.model.ContractSource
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

abstract class AbstractSymbolColumn(title : String?, width : Int)
    : BaseColumn2(title,width, Gravity.START,
    R.id.COLUMN_0,
    arrayOf(TextResolver.getText())) {

    /**
     * setupColumns runs during base construction, so an override must not read subclass
     * properties, which are still unset at this point.
     */
    init {
        setupColumns()
    }

    override fun applyToView(text: TextView?) {
        text?.apply {
            setText(getHeaderText())
            gravity = this@AbstractSymbolColumn.getGravity()
        }
    }

    /**
     * These three market data fields are what bindData reads through the row: symbol, security
     * type and external position holder.
     */
    override fun getFieldIds(): Array<Int>? {
        return arrayOf(
            MarketDataField.SYMBOL,
            MarketDataField.SEC_TYPE,
            MarketDataField.EXTERNAL_POSITION_HOLDER
        )
    }

    abstract fun setupColumns()

    override fun getTitle() = TextResolver.getText()

    override fun createHolder(rowView: View?): ColumnRenderer {
        return SymbolCellHolder(rowView)
    }

    /**
     * Looks up its icon and holder views once per row view; either may be null if the layout lacks
     * that id, and every use checks for that.
     */
    class SymbolCellHolder(val rowView: View?) : SymbolCellBase(rowView) {

        val iconView: ImageView? = rowView?.findViewById(R.id.icon)
        val extPosHolderView: TextView? = rowView?.findViewById(R.id.ext_pos_holder)

        /**
         * A null bitmap means no logo is available, so the empty company placeholder is shown
         * instead of leaving the previous image.
         */
        fun applyLogo(bitmap: Bitmap?) {
            if (bitmap != null) {
                iconView?.setImageBitmap(bitmap)
            } else {
                iconView?.setImageResource(R.drawable.logo_empty_company)
            }
        }

        override fun bindData(row: ColumnItem) {
            // Only non-selectable TableColumn2 rows are drawn; any other row just blanks the
            // symbol text and leaves the icon and holder views untouched.
            if (row is TableColumn2 && !row.isSelectable) {
                var text: CharSequence
                var combo: ComboContract?

                val tc = row as TableColumn2
                // cs is null unless the row also implements ContractSource, and a non-Record
                // contract sends control to the else branch.
                val cs = (row as? ContractSource)?.contract

                if (cs is Record) {
                    // The Record's display symbol wins over the row's symbolOnlyString, and its
                    // contract wins over the row's formatter.
                    text = cs.displaySymbol ?: tc.symbolOnlyString
                    combo = cs.contract ?: tc.formatter
                    // When the order check passes, the plain symbol is replaced by a spannable
                    // that combines it with the row's text for this context.
                    if (OrderDisplayUtil.isOrderEligible(cs.isEligibleFlag,
                            tc.columnName,
                            tc.key2,
                            cs.primaryExchange,
                            cs.currencyCode,
                            cs.secType,
                            tc.isEditable)) {
                        text = OrderDisplayUtil.symbolExchangeSpannableForImpact(rowView?.context, text, tc.getText(context))
                    }

                } else {
                    text = tc.symbolOnlyString
                    combo = tc.formatter
                    // Without a Record, the eligibility flag is fixed to true and null is passed
                    // where the exchange would go.
                    if (OrderDisplayUtil.isOrderEligible(true, tc.columnName,tc.key2,null, tc.description5, tc.tooltip, tc.isEditable)) {
                        text = OrderDisplayUtil.symbolExchangeSpannableForImpact(rowView?.context, text, tc.getText(context))
                    }
                }

                loadLogo(combo, tc.key2)
                // nullToEmpty guards setSymbolText against a null symbol.
                setSymbolText(CommonUtils2.nullToEmpty(text))

                // The holder view is optional in the layout; when present it gets description5
                // through setTextWithColorTag.
                if (extPosHolderView != null) {
                    BaseUIUtil.setTextWithColorTag(extPosHolderView, tc.description5)
                }

            } else {
                setSymbolText("")
            }
        }

        private fun loadLogo(combo: ComboContract?, symbol: String?) {
            // With no combo or an empty conId there is nothing to request, so the placeholder is
            // set at once.
            if (combo == null || StringUtils.isNullOrEmpty(combo.conId)) {
                // clear old logo
                iconView?.setImageResource(R.drawable.logo_empty_company)
            } else {
                // The request is tagged with the icon view's hashCode, or 0 without an icon view,
                // and the callback's bitmap goes through applyLogo.
                CompanyLogoManager.getInstance().requestLogoForConidSize(
                    combo.conId,
                    CompanyLogoManager.CompanyLogoType.MARK_SMALL,
                    iconView?.hashCode() ?: 0) { bitmap ->
                    applyLogo(bitmap)
                }
            }
        }
    }
}
