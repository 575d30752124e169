package app.order

import app.contracts.ComboContract
import app.contracts.SecurityType
import app.fix.FixMessage
import app.xml.tags.AlertFieldIds

/**
 * As a data class, its equals, hashCode and copy cover every constructor parameter, so two records
 * with the same decoded values compare equal; the conIdExContract property below is outside that
 * comparison. Null in a field means no merged message has carried it yet, and once a field is set,
 * update never returns it to null.
 */
data class OrderRecord constructor(
    val orderId: Long,
    val parentOrderId: String?,
    val widePriceAttributesMask: Long?,
    val conIdEx: String?,
    val symbol: String?,
    val ocaGroupType: String?,
    val secType: String?,
    val contractDescription1: String?,
    val contractDescription2: String?,
    val contractDescription4: String?,
    val isEventTrading: Boolean?,
    val companyName: String?,
    val listingExchange: String?,
    val directedExchange: String?,
    val orderDescription: String?,
    val bgColor: String?,
    val extPosHolder: String?,
    val side: Char?,
    val status: String?,
    val tif: String?,
    val size: Double?,
    val formattedCumFill: String?,
    val currency: String?,
    val cashQuantity: Double?,
    val orderType: String?,
    val conditionsJson: String?,
    val formattedLimitPrice: String?,
    val formattedAuxPrice: String?,
    val orderDescriptionWithContractAndExchange: String?,
    val usePriceManagementAlgo: Boolean?,
    val offsetPercent: Double?,
    val offsetAmount: String?,
    val trailingAmount: String?,
    val limitPriceOffset: String?,
    val displaySize: Int?,
    val allocationMethodId: Char?,
    val orderOriginatorId: Char?,
    val algoStrategy: String?,
    val isOutsideRTH: Boolean?,
    val account: String?,
    val stopPrice: String?,
    val isUSOvernightTrading: Boolean?,
    val manualOrderTime: Long?,
    val sizeAndFills: String?,
    val taxOptimizerId: String?,
    val positionProtectConidEx: String?
) {

  // Computed on each read, so every access builds a fresh ComboContract from conIdEx; the result
  // is null only when conIdEx is null.
  val conIdExContract: ComboContract?
    get() = if (conIdEx != null) {
      ComboContract(conIdEx)
    } else null

  // Pairs the merged record with the tags of the fields that changed, in the order update checked
  // them. It is declared as a plain class, so the equality and hashing below are written out by
  // hand over these two properties.
  class UpdateResult(val newOrderRecord: OrderRecord, val changedTags: List<Int>) {

    /**
     * Two results are equal only when the records are equal as data classes and the tag lists hold
     * the same tags in the same order; [1, 2] and [2, 1] differ.
     */
    override fun equals(other: Any?): Boolean {
      return when {
        this === other -> true
        other !is UpdateResult -> false
        newOrderRecord != other.newOrderRecord -> false
        changedTags != other.changedTags -> false
        else -> true
      }
    }

    /**
     * Combines the same two properties that equals compares, so equal results hash alike and stay
     * usable as map keys or set members.
     */
    override fun hashCode(): Int {
      return 31 * newOrderRecord.hashCode() + changedTags.hashCode()
    }

    override fun toString(): String {
      return ("UpdateResult(newOrderRecord=" + newOrderRecord + ", changedTags="
          + changedTags + ")")
    }
  }

  // The companion is named, so callers may write either OrderRecord.decode or
  // OrderRecord.OrderRecordDecoder.decode; update uses the latter form.
  companion object OrderRecordDecoder {

    /**
     * Maps each AlertFieldIds entry straight onto the matching constructor parameter. Apart from
     * the conversions noted below, each value is passed exactly as extract returns it, so each
     * entry's result type has to match its field's declared type for this to compile.
     */
    fun decode(message: FixMessage): OrderRecord {
      // orderId is the one required field: the !! throws a NullPointerException when the message
      // lacks it. This also applies to update messages, since update decodes them through here
      // before merging.
      val orderId = AlertFieldIds.ORDER_ID.extract(message)!!.toLong()
      val parentOrderId = AlertFieldIds.PARENT_ORDER_ID.extract(message)
      val widePriceAttributesMask = AlertFieldIds.WIDE_PRICE_ATTRIBUTES_MASK.extract(message)
      val conIdEx = AlertFieldIds.CON_ID_EX.extract(message)
      val symbol = AlertFieldIds.SYMBOL.extract(message)
      val ocaGroupType = AlertFieldIds.OCA_GROUP_TYPE.extract(message)
      val secType = AlertFieldIds.SEC_TYPE.extract(message)
      val contractDescription1 = AlertFieldIds.CONTRACT_DESCRIPTION_1.extract(message)
      val contractDescription2 = AlertFieldIds.CONTRACT_DESCRIPTION_2.extract(message)
      val contractDescription4 = AlertFieldIds.CONTRACT_DESCRIPTION_4.extract(message)
      val isEventTrading = AlertFieldIds.IS_EVENT_TRADING.extract(message)
      val companyName = AlertFieldIds.COMPANY_NAME.extract(message)
      val listingExchange = AlertFieldIds.LISTING_EXCHANGE.extract(message)
      val directedExchange = AlertFieldIds.DIRECTED_EXCHANGE.extract(message)
      val orderDescription = AlertFieldIds.ORDER_DESCRIPTION.extract(message)
      val bgColor = AlertFieldIds.BG_COLOR.extract(message)
      val extPosHolder = AlertFieldIds.EXT_POS_HOLDER.extract(message)
      val side = AlertFieldIds.SIDE.extract(message)
      val status = AlertFieldIds.STATUS.extract(message)
      val tif = AlertFieldIds.TIF.extract(message)
      val size = AlertFieldIds.SIZE.extract(message)?.toDouble()
      val formattedCumFill = AlertFieldIds.FORMATTED_CUM_FILL.extract(message)
      val currency = AlertFieldIds.CURRENCY.extract(message)
      val cashQuantity = AlertFieldIds.CASH_QUANTITY.extract(message)?.toDouble()
      val orderType = AlertFieldIds.ORDER_TYPE.extract(message)
      val conditionsJson = AlertFieldIds.CONDITIONS_JSON.extract(message)
      val formattedLimitPrice = AlertFieldIds.FORMATTED_LIMIT_PRICE.extract(message)
      val formattedAuxPrice = AlertFieldIds.FORMATTED_AUX_PRICE.extract(message)
      val orderDescriptionWithContractAndExchange = AlertFieldIds.ORDER_DESCRIPTION_WITH_CONTRACT_AND_EXCHANGE.extract(
          message)
      val usePriceManagementAlgo = AlertFieldIds.USE_PRICE_MANAGEMENT_ALGO.extract(message)
      val offsetPercent = AlertFieldIds.OFFSET_PERCENT.extract(message)
      // offsetAmount and trailingAmount are read with getString instead of extract, and the result
      // is stored as the String? field.
      val offsetAmount = AlertFieldIds.OFFSET_AMOUNT.getString(message)
      val trailingAmount = AlertFieldIds.TRAILING_AMOUNT.getString(message)
      val limitPriceOffset = AlertFieldIds.LIMIT_PRICE_OFFSET.extract(message)
      val displaySize = AlertFieldIds.DISPLAY_SIZE.extract(message)
      val allocationMethodId = AlertFieldIds.ALLOCATION_METHOD_ID.extract(message)
      val orderOriginatorId = AlertFieldIds.ORDER_ORIGINATOR_ID.extract(message)
      val algoStrategy = AlertFieldIds.ALGO_STRATEGY.extract(message)
      val isOutsideRTH = AlertFieldIds.IS_OUTSIDE_RTH.extract(message)
      val account = AlertFieldIds.ACCOUNT.extract(message)
      val stopPrice = AlertFieldIds.STOP_PRICE.extract(message)
      val isUSOvernightTrading = AlertFieldIds.IS_US_OVERNIGHT_TRADING.extract(message)
      val manualOrderTime = AlertFieldIds.MANUAL_ORDER_TIME.extract(message)
      val sizeAndFills = AlertFieldIds.SIZE_AND_FILLS.extract(message)
      val taxOptimizerId = AlertFieldIds.TAX_OPTIMIZER_ID.extract(message)
      val positionProtectConidEx = AlertFieldIds.POSITION_PROTECT_CONID_EX.extract(message)

      // Arguments are positional, so their order must match the constructor's parameter order
      // exactly; many neighbours share a type, so a swap would still compile and silently misplace
      // values.
      return OrderRecord(orderId, parentOrderId, widePriceAttributesMask,
          conIdEx, symbol, ocaGroupType, secType, contractDescription1,
          contractDescription2, contractDescription4, isEventTrading,
          companyName, listingExchange, directedExchange, orderDescription,
          bgColor, extPosHolder, side, status, tif, size, formattedCumFill,
          currency, cashQuantity, orderType, conditionsJson,
          formattedLimitPrice, formattedAuxPrice,
          orderDescriptionWithContractAndExchange, usePriceManagementAlgo,
          offsetPercent, offsetAmount, trailingAmount, limitPriceOffset,
          displaySize, allocationMethodId, orderOriginatorId, algoStrategy,
          isOutsideRTH, account, stopPrice, isUSOvernightTrading,
          manualOrderTime, sizeAndFills, taxOptimizerId, positionProtectConidEx)
    }
  }

  // Merges a decoded update into this record without changing it. For each field, an incoming null
  // keeps the current value, an equal value keeps it without a tag, and any other value replaces
  // it and records the field's tag. Example: with current status "A", an update carrying status
  // "B" and no symbol yields status "B", the old symbol, and changedTags holding only the STATUS
  // tag. An empty changedTags means the returned record holds only the current values.
  fun update(
      updateMessage: FixMessage): UpdateResult {
    // The update's own orderId must be present for decoding to succeed, but the returned record
    // keeps this record's orderId regardless of what the update carries.
    val newOrderRecord = OrderRecordDecoder.decode(updateMessage)

    // Tags are appended in the order of the checks below, which does not follow the constructor
    // order everywhere; UpdateResult equality depends on that order.
    val changedTags = ArrayList<Int>()
    val newParentOrderId = if (newOrderRecord.parentOrderId != null && parentOrderId != newOrderRecord.parentOrderId) {
      changedTags.add(AlertFieldIds.PARENT_ORDER_ID.tag())
      newOrderRecord.parentOrderId
    } else {
      parentOrderId
    }
    val newWidePriceAttributesMask = if (newOrderRecord.widePriceAttributesMask != null && (this.widePriceAttributesMask == null || this.widePriceAttributesMask != newOrderRecord.widePriceAttributesMask)) {
      changedTags.add(AlertFieldIds.WIDE_PRICE_ATTRIBUTES_MASK.tag())
      newOrderRecord.widePriceAttributesMask
    } else {
      this.widePriceAttributesMask
    }
    val newConIdEx = if (newOrderRecord.conIdEx != null && this.conIdEx != newOrderRecord.conIdEx) {
      changedTags.add(AlertFieldIds.CON_ID_EX.tag())
      newOrderRecord.conIdEx
    } else {
      this.conIdEx
    }
    val newSymbol = if (newOrderRecord.symbol != null && this.symbol != newOrderRecord.symbol) {
      changedTags.add(AlertFieldIds.SYMBOL.tag())
      newOrderRecord.symbol
    } else {
      this.symbol
    }
    val newOcaGroupType = if (newOrderRecord.ocaGroupType != null && this.ocaGroupType != newOrderRecord.ocaGroupType) {
      changedTags.add(AlertFieldIds.OCA_GROUP_TYPE.tag())
      newOrderRecord.ocaGroupType
    } else {
      this.ocaGroupType
    }
    // These fields use vars instead of if-expressions because the secType check may alter the
    // incoming event-trading flag before that flag is merged.
    var newSecType = this.secType
    var newContractDescription1 = this.contractDescription1
    var newContractDescription2 = this.contractDescription2
    var newContractDescription4 = this.contractDescription4
    var newIsEventTrading = this.isEventTrading
    // Starts as the update's own flag and may be overridden to true below, so the later check
    // compares the adjusted value rather than the decoded one.
    var incomingIsEventTrading = newOrderRecord.isEventTrading
    if (newOrderRecord.secType != null && newSecType != newOrderRecord.secType) {
      changedTags.add(AlertFieldIds.SEC_TYPE.tag())
      // switching to an event contract security type implies event trading
      if (SecurityType.isEventContract(SecurityType.fromCode(newOrderRecord.secType))) {
        incomingIsEventTrading = true
      }
      newSecType = newOrderRecord.secType
    }
    if (newOrderRecord.contractDescription1 != null && newContractDescription1 != newOrderRecord.contractDescription1) {
      changedTags.add(AlertFieldIds.CONTRACT_DESCRIPTION_1.tag())
      newContractDescription1 = newOrderRecord.contractDescription1
    }
    if (newOrderRecord.contractDescription2 != null && newContractDescription2 != newOrderRecord.contractDescription2) {
      changedTags.add(AlertFieldIds.CONTRACT_DESCRIPTION_2.tag())
      newContractDescription2 = newOrderRecord.contractDescription2
    }
    if (newOrderRecord.contractDescription4 != null && newContractDescription4 != newOrderRecord.contractDescription4) {
      changedTags.add(AlertFieldIds.CONTRACT_DESCRIPTION_4.tag())
      newContractDescription4 = newOrderRecord.contractDescription4
    }
    // Must stay after the secType block because it reads incomingIsEventTrading after any
    // override; as a result, its tag follows the contract description tags rather than sitting in
    // constructor order.
    if (incomingIsEventTrading != null && newIsEventTrading != incomingIsEventTrading) {
      changedTags.add(AlertFieldIds.IS_EVENT_TRADING.tag())
      newIsEventTrading = incomingIsEventTrading
    }
    val newCompanyName = if (newOrderRecord.companyName != null && this.companyName != newOrderRecord.companyName) {
      changedTags.add(AlertFieldIds.COMPANY_NAME.tag())
      newOrderRecord.companyName
    } else {
      this.companyName
    }
    val newListingExchange = if (newOrderRecord.listingExchange != null && this.listingExchange != newOrderRecord.listingExchange) {
      changedTags.add(AlertFieldIds.LISTING_EXCHANGE.tag())
      newOrderRecord.listingExchange
    } else {
      this.listingExchange
    }
    val newDirectedExchange = if (newOrderRecord.directedExchange != null && this.directedExchange != newOrderRecord.directedExchange) {
      changedTags.add(AlertFieldIds.DIRECTED_EXCHANGE.tag())
      newOrderRecord.directedExchange
    } else {
      this.directedExchange
    }
    val newOrderDescription = if (newOrderRecord.orderDescription != null && this.orderDescription != newOrderRecord.orderDescription) {
      changedTags.add(AlertFieldIds.ORDER_DESCRIPTION.tag())
      newOrderRecord.orderDescription
    } else {
      this.orderDescription
    }
    val newBgColor = if (newOrderRecord.bgColor != null && this.bgColor != newOrderRecord.bgColor) {
      changedTags.add(AlertFieldIds.BG_COLOR.tag())
      newOrderRecord.bgColor
    } else {
      this.bgColor
    }
    val newExtPosHolder = if (newOrderRecord.extPosHolder != null && this.extPosHolder != newOrderRecord.extPosHolder) {
      changedTags.add(AlertFieldIds.EXT_POS_HOLDER.tag())
      newOrderRecord.extPosHolder
    } else {
      this.extPosHolder
    }
    val newSide = if (newOrderRecord.side != null && this.side != newOrderRecord.side) {
      changedTags.add(AlertFieldIds.SIDE.tag())
      newOrderRecord.side
    } else {
      this.side
    }
    val newStatus = if (newOrderRecord.status != null && this.status != newOrderRecord.status) {
      changedTags.add(AlertFieldIds.STATUS.tag())
      newOrderRecord.status
    } else {
      this.status
    }
    val newTif = if (newOrderRecord.tif != null && this.tif != newOrderRecord.tif) {
      changedTags.add(AlertFieldIds.TIF.tag())
      newOrderRecord.tif
    } else {
      this.tif
    }
    // Operands statically typed Double? compare numerically here, so 0.0 and -0.0 count as equal
    // and record no SIZE change; cashQuantity and offsetPercent are compared the same way.
    val newSize = if (newOrderRecord.size != null && this.size != newOrderRecord.size) {
      changedTags.add(AlertFieldIds.SIZE.tag())
      newOrderRecord.size
    } else {
      this.size
    }
    val newFormattedCumFill = if (newOrderRecord.formattedCumFill != null && this.formattedCumFill != newOrderRecord.formattedCumFill) {
      changedTags.add(AlertFieldIds.FORMATTED_CUM_FILL.tag())
      newOrderRecord.formattedCumFill
    } else {
      this.formattedCumFill
    }
    val newCurrency = if (newOrderRecord.currency != null && this.currency != newOrderRecord.currency) {
      changedTags.add(AlertFieldIds.CURRENCY.tag())
      newOrderRecord.currency
    } else {
      this.currency
    }
    val newCashQuantity = if (newOrderRecord.cashQuantity != null && this.cashQuantity != newOrderRecord.cashQuantity) {
      changedTags.add(AlertFieldIds.CASH_QUANTITY.tag())
      newOrderRecord.cashQuantity
    } else {
      this.cashQuantity
    }
    val newOrderType = if (newOrderRecord.orderType != null && this.orderType != newOrderRecord.orderType) {
      changedTags.add(AlertFieldIds.ORDER_TYPE.tag())
      newOrderRecord.orderType
    } else {
      this.orderType
    }
    val newConditionsJson = if (newOrderRecord.conditionsJson != null && this.conditionsJson != newOrderRecord.conditionsJson) {
      changedTags.add(AlertFieldIds.CONDITIONS_JSON.tag())
      newOrderRecord.conditionsJson
    } else {
      this.conditionsJson
    }
    val newFormattedLimitPrice = if (newOrderRecord.formattedLimitPrice != null && this.formattedLimitPrice != newOrderRecord.formattedLimitPrice) {
      changedTags.add(AlertFieldIds.FORMATTED_LIMIT_PRICE.tag())
      newOrderRecord.formattedLimitPrice
    } else {
      this.formattedLimitPrice
    }
    val newFormattedAuxPrice = if (newOrderRecord.formattedAuxPrice != null && this.formattedAuxPrice != newOrderRecord.formattedAuxPrice) {
      changedTags.add(AlertFieldIds.FORMATTED_AUX_PRICE.tag())
      newOrderRecord.formattedAuxPrice
    } else {
      this.formattedAuxPrice
    }
    val newOrderDescriptionWithContractAndExchange = if (newOrderRecord.orderDescriptionWithContractAndExchange != null && this.orderDescriptionWithContractAndExchange != newOrderRecord.orderDescriptionWithContractAndExchange) {
      changedTags.add(AlertFieldIds.ORDER_DESCRIPTION_WITH_CONTRACT_AND_EXCHANGE.tag())
      newOrderRecord.orderDescriptionWithContractAndExchange
    } else {
      this.orderDescriptionWithContractAndExchange
    }
    val newUsePriceManagementAlgo = if (newOrderRecord.usePriceManagementAlgo != null && this.usePriceManagementAlgo != newOrderRecord.usePriceManagementAlgo) {
      changedTags.add(AlertFieldIds.USE_PRICE_MANAGEMENT_ALGO.tag())
      newOrderRecord.usePriceManagementAlgo
    } else {
      this.usePriceManagementAlgo
    }
    val newOffsetPercent = if (newOrderRecord.offsetPercent != null && this.offsetPercent != newOrderRecord.offsetPercent) {
      changedTags.add(AlertFieldIds.OFFSET_PERCENT.tag())
      newOrderRecord.offsetPercent
    } else {
      this.offsetPercent
    }
    val newOffsetAmount = if (newOrderRecord.offsetAmount != null && this.offsetAmount != newOrderRecord.offsetAmount) {
      changedTags.add(AlertFieldIds.OFFSET_AMOUNT.tag())
      newOrderRecord.offsetAmount
    } else {
      this.offsetAmount
    }
    val newTrailingAmount = if (newOrderRecord.trailingAmount != null && this.trailingAmount != newOrderRecord.trailingAmount) {
      changedTags.add(AlertFieldIds.TRAILING_AMOUNT.tag())
      newOrderRecord.trailingAmount
    } else {
      this.trailingAmount
    }
    val newLimitPriceOffset = if (newOrderRecord.limitPriceOffset != null && this.limitPriceOffset != newOrderRecord.limitPriceOffset) {
      changedTags.add(AlertFieldIds.LIMIT_PRICE_OFFSET.tag())
      newOrderRecord.limitPriceOffset
    } else {
      this.limitPriceOffset
    }
    val newDisplaySize = if (newOrderRecord.displaySize != null && (this.displaySize == null || this.displaySize != newOrderRecord.displaySize)) {
      changedTags.add(AlertFieldIds.DISPLAY_SIZE.tag())
      newOrderRecord.displaySize
    } else {
      this.displaySize
    }
    val newAllocationMethodId = if (newOrderRecord.allocationMethodId != null && this.allocationMethodId != newOrderRecord.allocationMethodId) {
      changedTags.add(AlertFieldIds.ALLOCATION_METHOD_ID.tag())
      newOrderRecord.allocationMethodId
    } else {
      this.allocationMethodId
    }
    val newOrderOriginatorId = if (newOrderRecord.orderOriginatorId != null && this.orderOriginatorId != newOrderRecord.orderOriginatorId) {
      changedTags.add(AlertFieldIds.ORDER_ORIGINATOR_ID.tag())
      newOrderRecord.orderOriginatorId
    } else {
      this.orderOriginatorId
    }
    val newAlgoStrategy = if (newOrderRecord.algoStrategy != null && this.algoStrategy != newOrderRecord.algoStrategy) {
      changedTags.add(AlertFieldIds.ALGO_STRATEGY.tag())
      newOrderRecord.algoStrategy
    } else {
      this.algoStrategy
    }
    val newIsOutsideRTH = if (newOrderRecord.isOutsideRTH != null && this.isOutsideRTH != newOrderRecord.isOutsideRTH) {
      changedTags.add(AlertFieldIds.IS_OUTSIDE_RTH.tag())
      newOrderRecord.isOutsideRTH
    } else {
      this.isOutsideRTH
    }
    val newAccount = if (newOrderRecord.account != null && this.account != newOrderRecord.account) {
      changedTags.add(AlertFieldIds.ACCOUNT.tag())
      newOrderRecord.account
    } else {
      this.account
    }
    val newIsUSOvernightTrading = if (newOrderRecord.isUSOvernightTrading != null && this.isUSOvernightTrading != newOrderRecord.isUSOvernightTrading) {
      changedTags.add(AlertFieldIds.IS_US_OVERNIGHT_TRADING.tag())
      newOrderRecord.isUSOvernightTrading
    } else {
      this.isUSOvernightTrading
    }
    val newManualOrderTime = if (newOrderRecord.manualOrderTime != null && (this.manualOrderTime == null || this.manualOrderTime != newOrderRecord.manualOrderTime)) {
      changedTags.add(AlertFieldIds.MANUAL_ORDER_TIME.tag())
      newOrderRecord.manualOrderTime
    } else {
      this.manualOrderTime
    }
    // stopPrice is checked after isUSOvernightTrading and manualOrderTime, so its tag follows
    // theirs even though the constructor lists stopPrice before both.
    val newStopPrice = if (newOrderRecord.stopPrice != null && this.stopPrice != newOrderRecord.stopPrice) {
      changedTags.add(AlertFieldIds.STOP_PRICE.tag())
      newOrderRecord.stopPrice
    } else {
      this.stopPrice
    }
    val newSizeAndFills = if (newOrderRecord.sizeAndFills != null && this.sizeAndFills != newOrderRecord.sizeAndFills) {
      changedTags.add(AlertFieldIds.SIZE_AND_FILLS.tag())
      newOrderRecord.sizeAndFills
    } else {
      this.sizeAndFills
    }
    val newTaxOptimizerId = if (newOrderRecord.taxOptimizerId != null && this.taxOptimizerId != newOrderRecord.taxOptimizerId) {
      changedTags.add(AlertFieldIds.TAX_OPTIMIZER_ID.tag())
      newOrderRecord.taxOptimizerId
    } else {
      this.taxOptimizerId
    }
    val newPositionProtectConidEx = if (newOrderRecord.positionProtectConidEx != null && this.positionProtectConidEx != newOrderRecord.positionProtectConidEx) {
      changedTags.add(AlertFieldIds.POSITION_PROTECT_CONID_EX.tag())
      newOrderRecord.positionProtectConidEx
    } else {
      this.positionProtectConidEx
    }

    // orderId comes from this record, not from the update; every other argument is the merged
    // value chosen above, passed in constructor order.
    val updatedOrderRecord = OrderRecord(orderId, newParentOrderId,
        newWidePriceAttributesMask, newConIdEx, newSymbol, newOcaGroupType,
        newSecType, newContractDescription1, newContractDescription2,
        newContractDescription4, newIsEventTrading, newCompanyName,
        newListingExchange, newDirectedExchange, newOrderDescription,
        newBgColor, newExtPosHolder, newSide, newStatus, newTif, newSize,
        newFormattedCumFill, newCurrency, newCashQuantity, newOrderType,
        newConditionsJson, newFormattedLimitPrice, newFormattedAuxPrice,
        newOrderDescriptionWithContractAndExchange, newUsePriceManagementAlgo,
        newOffsetPercent, newOffsetAmount, newTrailingAmount,
        newLimitPriceOffset, newDisplaySize, newAllocationMethodId,
        newOrderOriginatorId, newAlgoStrategy, newIsOutsideRTH, newAccount,
        newStopPrice, newIsUSOvernightTrading, newManualOrderTime,
        newSizeAndFills, newTaxOptimizerId, newPositionProtectConidEx)

    // A fresh record is returned even when nothing changed, so callers tell the two cases apart by
    // whether changedTags is empty rather than by identity.
    return UpdateResult(updatedOrderRecord, changedTags)
  }
}
