/*
 * Renders an order preview as a ConstraintLayout. Construction inflates the layout and caches
 * every child view in the lateinit fields. updatePreview, or bind, which unpacks an
 * OrderPreviewSubscription into it, then fills these parts of the view: the account, instrument,
 * order type, prices, time in force, legs, header, cost panel, directed exchange and forecast
 * action rows. bindSnapshot is a lighter path that fills the label, details and cost panel but
 * leaves the header, exchange and forecast rows alone. Whether forecast is enabled for the record
 * decides whether the side is shown inside the order type text or in its own action row.
 */
package atws.shared.orders.preview

import resources.StringResources
import account.AllocationDataHolder
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import atws.impact.orders.ImpactLegsView
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.activity.orders.OrderPreviewWrapper
import atws.shared.activity.orders.OrderUtils
import atws.shared.control.AEventSide
import atws.shared.logos.CompanyLogoManager
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil
import control.PriceRule
import control.Record
import control.TradeAction
import orderinfo.OrderDescriptor
import app.logging.StringUtils
import orders.OrderRulesResponse
import orders.OrderTypeToken
import orders.TimeInForce
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import screener.snapshot.view.RecordSnapshotPanel
import order.state.OrderPreviewSession
import utils.inflateView

class OrderPreviewDetailView constructor(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    /**
     * These fields are all assigned in initViews, which runs from init. Reading one before that
     * point throws UninitializedPropertyAccessException.
     */
    lateinit var actionValue: TextView
    lateinit var actionLabel: TextView
    lateinit var quantityValue: TextView

    lateinit var quantityLabel: TextView
    lateinit var watermark: View
    lateinit var legs: ImpactLegsView
    lateinit var companyLogo: ImageView
    lateinit var orderDetailsLabel: TextView
    lateinit var consolidatedSnapshotControl: RecordSnapshotPanel
    lateinit var accountValue: TextView
    lateinit var instrumentValue: TextView
    lateinit var orderTypeValue: TextView
    lateinit var limitPriceLabel: TextView
    lateinit var limitPriceValue: TextView
    lateinit var stopPriceLabel: TextView
    lateinit var stopPriceValue: TextView
    lateinit var tifValue: TextView
    lateinit var jsonPreviewPanel: RecyclerView
    lateinit var traditionalPreviewPanel: View
    lateinit var amountValue: TextView
    lateinit var commissionLabel: TextView
    lateinit var commissionValue: TextView
    lateinit var totalValue: TextView
    lateinit var directedExchangePanel: View
    lateinit var directedExchangeText: TextView

    init {
        initViews()
    }

    private fun initViews() {
        // The layout is inflated straight into this view because the attach flag is true. The
        // findViewById calls below search its children, so they must come after this line.
        inflateView(this, LayoutIds.order_preview_detail_view, true)
        companyLogo = findViewById(ViewIds.company_logo)
        orderDetailsLabel = findViewById(ViewIds.order_details_label)
        // The snapshot panel is built over this view itself rather than found by id.
        consolidatedSnapshotControl = RecordSnapshotPanel(this, true)

        accountValue = findViewById(ViewIds.account_value)
        instrumentValue = findViewById(ViewIds.instrument_value)
        orderTypeValue = findViewById(ViewIds.order_type_value)
        limitPriceLabel = findViewById(ViewIds.limit_price_label)
        limitPriceValue = findViewById(ViewIds.limit_price_value)
        stopPriceLabel = findViewById(ViewIds.stop_price_label)
        stopPriceValue = findViewById(ViewIds.stop_price_value)
        tifValue = findViewById(ViewIds.tif_value)

        jsonPreviewPanel = findViewById(ViewIds.json_preview_panel)
        traditionalPreviewPanel = findViewById(ViewIds.traditional_preview_panel)
        amountValue = findViewById(ViewIds.amount_value)
        commissionLabel = findViewById(ViewIds.commission_label)
        commissionValue = findViewById(ViewIds.commission_value)
        totalValue = findViewById(ViewIds.total_value)
        directedExchangePanel = findViewById(ViewIds.directed_exchange_panel)
        directedExchangeText = findViewById(ViewIds.directed_exchange_text)
        actionValue = findViewById(ViewIds.action_value)
        actionLabel = findViewById(ViewIds.action_label)
        quantityValue = findViewById(ViewIds.quantity_value)
        quantityLabel = findViewById(ViewIds.quantity_label)
        watermark = findViewById(ViewIds.watermark)
        legs = findViewById(ViewIds.legs)
    }

    /**
     * The logo request is keyed by the ImageView's hashCode. When it returns, a bitmap is shown,
     * and a null bitmap hides the view. A null record sends no request and leaves the logo
     * unchanged.
     */
    fun loadCompanyLogo(record: Record?) {
        record?.let {
            CompanyLogoManager.getInstance().requestLogoForSize(record, CompanyLogoManager.CompanyLogoType.MARK_SMALL, companyLogo.hashCode()) { bitmap ->
                if (bitmap != null) {
                    companyLogo.setImageBitmap(bitmap)
                    companyLogo.visibility = View.VISIBLE
                } else {
                    companyLogo.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The leg list is shown only for records with more than one leg; a single-leg record hides it.
     * The side from the order data becomes the TradeAction passed to bindLegs. A null record
     * leaves the visibility as it was.
     */
    fun updateLegs(parcelable: OrderDataParcelable, record: Record?) {
        if (record != null) {
            val countLegs = record.legs().size
            if (countLegs > 1) {
                legs.visibility = View.VISIBLE
                val tradeAction = TradeAction.get(parcelable.side())
                legs.bindLegs(record, tradeAction)
            } else {
                legs.visibility = View.GONE
            }
        }
    }

    fun updateLimitPrice(parcelable: OrderDataParcelable, orderTypeToken: OrderTypeToken, priceRule: PriceRule?) {
        val limitPrice = parcelable.limitPrice()
        // Shown only for limit-price order types with a non-empty price that the price rule parses once
        // bidi marks are stripped. With no price rule the price is always hidden. The text is
        // cleared so a hidden row keeps no stale value.
        val showLimitPrice = orderTypeToken.hasLimitPrice() && StringUtils.isNotEmpty(limitPrice) && priceRule?.parse(BaseUIUtil.stripBidiIfNeeded(limitPrice)) != null
        limitPriceValue.text = if (showLimitPrice) limitPrice else ""
        BaseUIUtil.setVisibleOrGoneAll(showLimitPrice, limitPriceValue, limitPriceLabel)
    }

    fun updateOrderDetails(parcelable: OrderDataParcelable?, qte: Record?, previewDataHolder: OrderDescriptor?, rulesResponse: OrderRulesResponse?) {
        if (parcelable != null) {
            // The account id is first looked up as an account, then as a group. If neither
            // matches, the raw account string is shown.
            var allocationMethod = AllocationDataHolder.findAccount(parcelable.account())
            if (allocationMethod == null) allocationMethod = AllocationDataHolder.findGroup(parcelable.account())
            accountValue.text = allocationMethod?.displayName ?: parcelable.account()

            // The descriptor's primary text is preferred. The record description is used only when
            // the descriptor or its text is null.
            val instrumentText = previewDataHolder?.primaryText ?: OrderPreviewUtil.describeRecord(qte)
            instrumentValue.text = buildInstrumentText(instrumentText, qte)

            val orderType = OrderTypeToken.fromCode(parcelable.orderType())
            // With forecast enabled, only the type label is shown, because the action row carries
            // the side. Otherwise the label is followed by a space and the side's display name.
            orderTypeValue.text = if (OrderUtils.isForecastEnabled(qte)) orderType.label else "${orderType.label} ${TradeAction.get(StringUtils.notNull(parcelable.side())).displayName}"
            updateLimitPrice(parcelable, orderType, rulesResponse?.priceRules)
            updateStopPrice(parcelable, orderType, rulesResponse?.priceRules)
            updateTif(parcelable)
            updateQuantity(parcelable, qte)
            updateLegs(parcelable, qte)
        } else {
            // With no order data, only these four fields get a placeholder. The price,
            // TIF-dependent, legs and quantity rows keep whatever they showed before.
            accountValue.text = "-"
            instrumentValue.text = "-"
            orderTypeValue.text = "-"
            tifValue.text = "-"
        }
    }

    fun bind(subscription: OrderPreviewSubscription) {
        updatePreview(subscription.record, subscription.orderData, subscription.impactResponse, subscription.rulesResponse, subscription.previewDataHolder)
    }

    /**
     * The details are filled first, then the header. A header from the impact response wins over
     * previewDataHolder.describe. If neither is available, the label keeps its previous text.
     */
    fun updatePreview(qte: Record?, parcelable: OrderDataParcelable?, previewResponse: OrderPreviewSession.ImpactPreviewResponse?, rulesResponse: OrderRulesResponse?, previewDataHolder: OrderDescriptor?) {
        this.setUpdating(false)
        updateOrderDetails(parcelable, qte, previewDataHolder, rulesResponse)
        val headerProp = previewResponse?.orderData?.header
        if (headerProp != null) {
            orderDetailsLabel.text = headerProp
        } else if (previewDataHolder != null) {
            orderDetailsLabel.text = previewDataHolder.describe(rulesResponse, qte)
        }

        // The active-commission label is chosen only when the contract details report isActive as
        // true; a null value counts as not active.
        updatePreviewPanels(previewResponse, qte?.contractDetails()?.isActive)

        // A null record leaves the directed exchange panel in its previous state. An empty
        // exchange hides the panel.
        if (qte != null) {
            if (StringUtils.isNotEmpty(qte.directedExchange())) {
                directedExchangePanel.visibility = View.VISIBLE
                directedExchangeText.text = StringResources.getFormattedString(StringIds.directed_exchange, BaseUIUtil.appendSuffixIfNeeded(qte.directedExchange(), qte.getExchangeSuffix()))
            } else {
                directedExchangePanel.visibility = View.GONE
            }
        }

        val showForecastData = OrderUtils.isForecastEnabled(qte)
        // The action and quantity rows are shown together only when forecast is enabled for the
        // record.
        BaseUIUtil.setVisibleOrGoneAll(showForecastData, actionValue, actionLabel, quantityValue, quantityLabel)
        if (showForecastData) {
            val side = AEventSide.fromCode(qte?.getSideCode())
            // If the record's side code maps to no AEventSide, the action rows are hidden again
            // while the quantity row stays visible. A known side is combined with the order's
            // TradeAction and drawn in the side's color.
            if (side != null) {
                val action = TradeAction.get(StringUtils.notNull(parcelable?.side()))
                actionValue.text = "${action.displayName} ${StringResources.getString(side.displayName)}"
                actionValue.setTextColor(side.color(context))
            } else {
                BaseUIUtil.setVisibleOrGoneAll(false, actionLabel, actionValue)
            }
        }
    }

    fun updatePreviewPanels(impactPreviewResponse: OrderPreviewSession.ImpactPreviewResponse?, recordFlag: Boolean?) {
        commissionLabel.text = StringResources.getString(if (recordFlag == true) StringIds.commission_active else StringIds.commission)
        val orderData = impactPreviewResponse?.orderData
        // Response order data selects the JSON cost adapter panel; otherwise the traditional
        // amount, commission and total panel is used. A null response shows the traditional panel
        // but leaves its earlier values in place.
        if (orderData != null) {
            traditionalPreviewPanel.visibility = View.GONE
            jsonPreviewPanel.visibility = View.VISIBLE
            jsonPreviewPanel.adapter = OrderPreviewWrapper.CostDetailsAdapter(jsonPreviewPanel.context, orderData)
        } else {
            jsonPreviewPanel.visibility = View.GONE
            traditionalPreviewPanel.visibility = View.VISIBLE
            if (impactPreviewResponse != null) {
                amountValue.text = impactPreviewResponse.amount
                commissionValue.text = impactPreviewResponse.commission
                // The total row is filled from the margin value, not from a separately computed
                // sum.
                totalValue.text = impactPreviewResponse.marginValue
            }
        }
    }

    fun updateQuantity(parcelable: OrderDataParcelable, qte: Record?) {
        val qty = parcelable.quantity()
        // The quantity string is shown as received. Whether it is visible is decided in
        // updatePreview by the forecast check.
        quantityValue.text = qty
    }

    fun updateStopPrice(parcelable: OrderDataParcelable, orderTypeToken: OrderTypeToken, priceRule: PriceRule?) {
        val stopPrice = parcelable.stopPrice()
        // This follows the same rule as the limit price but gates on stop-family order types. For
        // example, a stop order with a non-empty stop price that the price rule parses shows the
        // row, while a missing price rule hides it.
        val showStopPrice = orderTypeToken.isStopFamily() && StringUtils.isNotEmpty(stopPrice) && priceRule?.parse(BaseUIUtil.stripBidiIfNeeded(stopPrice)) != null
        stopPriceValue.text = if (showStopPrice) stopPrice else ""
        BaseUIUtil.setVisibleOrGoneAll(showStopPrice, stopPriceValue, stopPriceLabel)
    }

    fun setUpdating(updating: Boolean) {
    }

    fun setSnapshotRefreshCallback(snapshotRefreshCallback: Runnable) {
        consolidatedSnapshotControl.setRefreshCallback(snapshotRefreshCallback)
    }

    fun setWatermarkVisible(isVisible: Boolean) {
        watermark.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * The live snapshot is bound through bind, while setRecord below uses bindSnapshotRecord. Both
     * ignore a null record.
     */
    fun updateSnapshot(r: Record?) {
        if (r != null) {
            consolidatedSnapshotControl.bind(r)
        }
    }

    fun setRecord(record: Record?) {
        if (record != null) {
            consolidatedSnapshotControl.bindSnapshotRecord(record)
        }
    }

    /** In preview mode the preview watermark is shown over the details. */
    fun setPreviewMode(preview: Boolean) {
        setWatermarkVisible(preview)
    }

    fun bindSnapshot(subscription: OrderPreviewSubscription) {
        setUpdating(true)
        // The label is set from the commission before the details are filled; updateOrderDetails
        // never touches the label, so this text stays. The cost panel uses the subscription's
        // record flag instead of the contract details.
        updateOrderDetailsLabel(subscription.orderData, subscription.impactResponse)
        updateOrderDetails(subscription.orderData, subscription.record, subscription.previewDataHolder, subscription.rulesResponse)
        updatePreviewPanels(subscription.impactResponse, subscription.getRecordFlag())
    }

    fun updateOrderDetailsLabel(parcelable: OrderDataParcelable?, previewResponse: OrderPreviewSession.ImpactPreviewResponse?) {
        // The method returns at once when there is no response or no commission. The label is also
        // changed only when order data is present.
        val commission = previewResponse?.commission ?: return
        if (parcelable != null) {
            orderDetailsLabel.text = commission
        }
    }

    fun updateTif(parcelable: OrderDataParcelable) {
        var text = TimeInForce.find(parcelable.timeInForce(), false).displayName
        // Kotlin's toBoolean is true only for the text "true" in any letter case. For example,
        // "TRUE" appends a comma and the outside-RTH text, while "false" or "yes" adds nothing.
        val outsideRth = (parcelable.outsideRth() as String).toBoolean()
        if (outsideRth) {
            text += ", ${StringResources.getString(StringIds.outside_rth)}"
        }
        tifValue.text = text
    }

    fun buildInstrumentText(instrumentText: String, qte: Record?): CharSequence {
        // For an eligible record the text becomes the instrument text plus "@" followed by the
        // colored record label. For example, "ABC" becomes "ABC@" plus that label. Otherwise the
        // plain text is returned.
        return if (context != null && qte != null && OrderDisplayUtil.isRecordEligible(qte)) {
            TextUtils.concat(instrumentText + "@", BaseUIUtil.buildColoredRecordLabel(context, qte, false))
        } else {
            instrumentText
        }
    }
}
