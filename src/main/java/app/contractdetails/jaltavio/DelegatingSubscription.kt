/*
 * A selectable list row with no data of its own: record and selection are fetched from the given
 * provider on every call, which lets it serve as a RecordProvider itself. viewType picks the
 * layout from the app type.
 */
package app.contractdetails.jaltavio

import app.contract.selection.ContractSelectedParcelable
import control.AppType
import control.Record
import app.resources.LayoutIds
import jaltavio.LiveOrderRow

class DelegatingSubscription(private val provider: RecordProvider) : LiveOrderRow(null, null), RecordProvider {
  override fun isSelectable(): Boolean = true

  override fun getRecord(): Record = provider.getRecord()

  override fun getSelection(): ContractSelectedParcelable = provider.getSelection()

  companion object {
    /**
     * The row's layout; checked on each read, not cached.
     */
    @JvmStatic
    fun viewType(): Int = if (AppType.impact()) LayoutIds.IMPACT_LAYOUT else LayoutIds.DEFAULT_LAYOUT
  }

}
