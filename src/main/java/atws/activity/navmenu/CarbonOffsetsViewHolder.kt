/*
 * Binds the carbon offsets entry of the navigation menu into a basic impact row. When the item has
 * a value, the title shows the formatted offset amount in tons and the subtitle names the current
 * calendar year. Otherwise the title is the plain label and the subtitle is cleared and hidden.
 */
package atws.activity.navmenu

import resources.StringResources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.impact.menu.CarbonOffsetsMenuItem
import atws.app.R
import atws.shared.ui.SelectableAdapter
import java.util.Calendar
import utils.NumberUtils

class CarbonOffsetsViewHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<*, *>) :
        NavMenuItemsAdapter.BasicImpactViewHolder(inflater, parent, adapter, R.layout.nav_menu_item_basic_impact) {

    override fun bind(item: Any?) {
        bindItem(item as NavMenuItem?)
    }

    override fun bindItem(item: NavMenuItem?) {
        super.bindItem(item)
        // The cast throws if the item is null or not a carbon offsets item.
        val carbonOffsetsItem = item as CarbonOffsetsMenuItem
        if (!carbonOffsetsItem.hasNoValue) {
            titleView().text = StringResources.getFormattedString(R.string.X_TONS, NumberUtils.amountFormat().format(carbonOffsetsItem.offsetsData?.amount))
            val year = Calendar.getInstance().get(Calendar.YEAR)
            subtitleView().text = StringResources.getFormattedString(R.string.OFFSET_IN_YEAR, year.toString())
            subtitleView().visibility = View.VISIBLE
        } else {
            // This branch resets the subtitle so a reused holder keeps no year from an earlier
            // bind.
            titleView().setText(R.string.CARBON_OFFSETS)
            subtitleView().text = null
            subtitleView().visibility = View.GONE
        }
    }
}
