/*
 * Shows up to three icons in each row: an effect icon and a flag icon named by strings on the
 * record, and a market data indicator chosen from the row's data mode. The cell holder caches the
 * entry and the icon values it last applied, so views change only when a value differs. It clears
 * everything when the row's entry changes. When anything was updated, or the row holds no entry,
 * it dismisses the Dismissable parent of the indicator.
 */
package app.impact.columns

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.impact.icons.MarketDataField
import app.model.ColumnItem
import app.model.OrderRow
import atws.app.R
import atws.shared.sydalio.ColumnIconRegistry
import atws.shared.ui.component.Dismissable
import atws.shared.ui.table.BaseColumn2
import atws.shared.ui.table.ColumnRenderer
import atws.shared.ui.table.TableColumn
import atws.shared.util.BaseUIUtil
import control.MarketDataEntry
import control.Record
import resources.StringResources

/**
 * The column name, layout id and cell id are fixed here, and the header title is empty.
 */
class MarketDataIconsColumn : BaseColumn2("no", 95, Gravity.START, R.id.COLUMN_0, "") {

    override fun getValue(record: MarketDataEntry): String {
        return (record as Record).getImpactEffectIcon() ?: "" // no icon sent: none shown
    }

    fun getSecondaryValue(record: MarketDataEntry): String? {
        // A null result hides the flag view.
        return (record as Record).getImpactFlagIcon()
    }

    override fun applyToView(id: TextView?) {
        if (null != id) {
            id.text = displayText
            id.gravity = gravity
        }
    }

    override fun fieldIds(): Array<Int> {
        // Both fields feed the icons: one for the effect icon name, one for the flag.
        return arrayOf(MarketDataField.tag448, MarketDataField.tag450)
    }

    override fun createCell(view: View?): ColumnRenderer {
        return IconsCellHolder(view, this)
    }

    open class IconsCellHolder internal constructor(view: View?, col: TableColumn) : ColumnRenderer(view) {
        override fun bindData(tableRow: ColumnItem?) {
            updateIcons(tableRow)
        }

        open fun updateIcons(tableRow: ColumnItem?) {
            val entry = BaseColumn2.recordOf(tableRow)
            var showed = false
            if (entry != null) {
                // Entries are compared with equals. A different entry resets every cache first, so
                // each setter below compares against the cleared values.
                val newEntry = entry != lastEntry
                if (newEntry) {
                    clearIcons()
                }

                // Each setter sits on the left of ||, so it always runs even when showed is
                // already true. A new entry counts as shown even when no icon changed.
                showed = setMarketIcon((mCol as MarketDataIconsColumn).getValue(entry)) || newEntry
                showed = setFlagIcon(mCol.getSecondaryValue(entry)) || showed
                // The cast throws if the row is not an OrderRow.
                val row = tableRow as OrderRow
                showed = setEffectIcon(BaseUIUtil.getMktDataShowModeForRecord(row.getRecord(), row.position.getDataMode(), true)) || showed
                if (showed) iconGroup?.dismiss()
            } else {
                // A row without an entry hides all icons, and lastEntry becomes null, so the next
                // non-null entry counts as new.
                clearIcons()
                iconGroup?.dismiss()
            }

            lastEntry = entry
        }

        /**
         * The caches reset to "" and -1. A later null icon name therefore differs from the cache
         * and is applied, and any resource id, 0 included, differs from -1.
         */
        private fun clearIcons() {
            effectIcon = ""
            flagIcon = ""
            iconLevel = -1
            this.effectView?.setImageDrawable(null)
            effectView?.setVisibility(View.GONE)
            flagView?.setImageDrawable(null)
            this.flagView?.setVisibility(View.GONE)
            marketDataIndicator?.setImageDrawable(null)
            marketDataIndicator?.visibility = View.GONE
        }


        /**
         * Returns true only when the views were touched. Nothing happens when the name equals the
         * cached one or there is no view. The name "impact_neutral" is swapped for
         * "impact_neutral_small". A null name, or a name with no drawable, hides the view.
         */
        protected fun setMarketIcon(effectIcon: String?): Boolean {
            var updated = false
            if (effectIcon != this.effectIcon && effectView != null) {
                var drawable: Drawable? = null
                if (effectIcon != null) {
                    drawable = ColumnIconRegistry.getDrawable(effectView!!.context, if ("impact_neutral" == effectIcon) "impact_neutral_small" else effectIcon)
                }
                updated = true
                this.effectView?.setImageDrawable(drawable)
                this.effectView?.setVisibility(if (null == drawable) View.GONE else View.VISIBLE)
                this.effectIcon = effectIcon
            }
            return updated
        }

        protected fun setFlagIcon(flagAsset: String?): Boolean {
            var updated = false
            // This works the same way as setMarketIcon, but with no name substitution.
            if (flagAsset != this.flagIcon && flagView != null) {
                var drawable: Drawable? = null
                if (flagAsset != null) {
                    drawable = ColumnIconRegistry.getDrawable(flagView!!.context, flagAsset)
                }
                updated = true
                flagView!!.setImageDrawable(drawable)
                flagView!!.visibility = if (null == drawable) View.GONE else View.VISIBLE
                flagIcon = flagAsset
            }
            return updated
        }

        /**
         * The resource id comes from the effect type and is compared with the cached iconLevel. An
         * id of 0 or less hides the indicator. Otherwise the indicator gets that drawable and the
         * order-status text as its description. The cache is updated even when the indicator view
         * is absent.
         */
        protected fun setEffectIcon(orderEffect: Int): Boolean {
            var updated = false
            val effectIconId = BaseUIUtil.getImpactIconResByType(orderEffect)
            if (effectIconId != this.iconLevel) {
                updated = true
                if (effectIconId <= 0) {
                    marketDataIndicator?.setImageDrawable(null)
                    marketDataIndicator?.setVisibility(View.GONE)
                } else {
                    marketDataIndicator?.setImageDrawable(StringResources.getDrawable(effectIconId))
                    marketDataIndicator?.setContentDescription(StringResources.getString(BaseUIUtil.getOrderStatusRes(orderEffect)))
                    marketDataIndicator?.setVisibility(View.VISIBLE)
                }
                this.iconLevel = effectIconId
            }
            return updated
        }

        /**
         * These are per-holder caches of what is currently displayed. They start out as the same
         * values clearIcons writes.
         */
        private var lastEntry: MarketDataEntry? = null;
        private var effectIcon: String? = ""
        private var flagIcon: String? = ""
        private var iconLevel: Int = -1

        val marketDataIndicator: ImageView?
        val effectView: ImageView?
        val flagView: ImageView?

        protected val iconGroup: Dismissable?
        val mCol: TableColumn
        val column: TableColumn
            get() = mCol

        init {
            marketDataIndicator = view?.findViewById(R.id.mkt_data_indicator)
            effectView = view?.findViewById(R.id.impact_effect)
            flagView = view?.findViewById(R.id.impact_flag)
            // This is null unless the indicator's parent implements Dismissable.
            this.iconGroup = marketDataIndicator?.getParent() as? Dismissable
            mCol = col
        }
    }
}
