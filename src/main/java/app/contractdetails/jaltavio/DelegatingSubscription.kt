package app.contractdetails.jaltavio

import app.contract.selection.ContractSelectedParcelable
import control.AppType
import control.Record
import app.resources.LayoutIds
import jaltavio.LiveOrderRow

class DelegatingSubscription(private val provider: RecordProvider) : LiveOrderRow(null, null), RecordProvider {
  override val isSelectable: Boolean
    get() = true

  /**
   * Read from the provider on every access, so provider changes show through.
   */
  override val record: Record
    get() = provider.record

  override val providerState: ContractSelectedParcelable
    get() = provider.providerState

  companion object {
    /**
     * Checked on each read, not cached.
     */
    val appTypeCode: Int
      get() = if (AppType.impact()) LayoutIds.IMPACT_LAYOUT else LayoutIds.DEFAULT_LAYOUT
  }

}
