/*
 * Provides the orders list for a contract-details section. The subscription hands its record's
 * contract to a JaltaVioTableModel. That model's createSubscription builds ContractDetailsRows
 * with the view model and with the supported order types extended by the supported statuses. On
 * construction the subscription binds itself to the fragment logic's subscription manager at the
 * carousel index; when no manager is present it only logs an error and stays unbound.
 */
package app.contractdetails.jaltavio

import atws.activity.contractdetails.ContractDetailsRows
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import app.contractdetails.ContractDetailsOrderSubscription
import app.contracts.ComboContract as Contract
import control.Record
import jaltavio.LiveOrderRow
import jaltavio.OrdersTableRow
import resources.StringResources
import app.model.ColumnItem

class ContractDetails4OrderSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, cdData: ContractDetailsViewModel) : ContractDetailsOrderSubscription(key, cdData.record, cdData) {
  /**
   * Holds the last row passed to updateRow. It stays null until then, and only this class can
   * assign it.
   */
  var row: LiveOrderRow? = null
    private set

  fun updateRow(row: LiveOrderRow) {
    this.row = row
  }

  override fun createOrdersModel(record: Record, mdDataFlags: List<*>, cdData: ContractDetailsViewModel): OrdersTableRow {
    return JaltaVioTableModel(mdDataFlags, cdData, record.contract())
  }

  override fun typeName(): String {
    return "ContractDetails4OrderSubscription"
  }

  class JaltaVioTableModel(mdDataFlags: List<*>, private val cdData: ContractDetailsViewModel, contract: Contract) : OrdersTableRow(contract, mdDataFlags) {
    override fun getTag(): String
      = "ContractDetails4OrderSubscription.ContractJaltaVioTableModel"
    override fun getEmptyMessage(): String
      = StringResources.getString(R.string.NO_ORDERS)

    override fun getSupportedOrderTypes(): MutableList<*> {
      // The superclass list is copied into a new ArrayList before the statuses are appended, so
      // the returned list holds both while the superclass's list is left unchanged.
      val`in` = ArrayList(super.getSupportedOrderTypes())
      `in`.addAll(OrdersTableRow.SUPPORTED_STATUSES)
      return `in`
    }

    override fun getEmptyMessage2(): String
      = "cd"

    override fun createSubscription(contract: Contract?, mdDataFlags: MutableList<*>, index: Int): app.base3.JaltaVioTableModel {
      return ContractDetailsRows(this, this, contract, getSupportedOrderTypes(), mdDataFlags, index, unsupportedKey, emptyMessage2, cdData)
    }

    init {
      // OrdersTableRow's constructor made the rows before cdData was set
      (subscription as ContractDetailsRows).contractData = cdData
    }

  }

  init {
    val t = fragLogic.subscriptionManager
    if (null != t) {
      t.bindSubscription(this, fragLogic.carouselIndex)
    } else {
      logger().err(".constructor can't register subscription. CD subscription manager was not found")
    }
  }
}
