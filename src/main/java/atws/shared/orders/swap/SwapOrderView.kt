/*
 * A custom LinearLayout that shows one side of a swap order: a hint to pick a contract, a loading
 * placeholder, an error, or a bound contract with symbol, logo, last price and an optional
 * snapshot button. The buy or sell mode comes from an XML attribute and decides which title and
 * hint strings are shown. Callers move it between states with setSelectState, setLoadingState,
 * setErrorState, bindSwap or bindSellRecord, and both bind methods end in bindRecord. The single
 * subTitle TextView is shared by every state for hints, amounts and error text, so its text, color
 * and visibility are whatever the last call left.
 */
package atws.shared.orders.swap

import resources.StringResources

import account.Account

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.contracts.SecurityType
import app.logging.StringUtils
import app.quoteinfo.ui.SnapshotDialog
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.StyleableAttrs
import app.resources.ViewIds
import app.alrolix.AlroLixData

import atws.shared.activity.orders.OrderPriceCalculator
import atws.shared.logos.CompanyLogoManager
import atws.shared.util.BaseUIUtil
import atws.shared.util.OrderDisplayUtil

import control.ExchangeUtils

import orders.OrderRulesResponse

import utils.inflateView

class SwapOrderView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Read once from the styleable attribute; 0 matches MODE_BUY and 1 matches MODE_SELL. Any
     * other value makes updateTitle and updateSubTitle skip their text changes, because their when
     * blocks have no else branch.
     */
    private var mode = 0
    /**
     * selectContract, loadingContract, errorState and contract are the four state containers; each
     * state setter and bindRecord leaves exactly one of them visible.
     */
    private lateinit var selectContract: View
    private lateinit var selectContractLabel: View
    private lateinit var loadingContract: View
    private lateinit var errorState: View
    private lateinit var contract: View
    private lateinit var companyLogo: ImageView
    private lateinit var symbol: TextView
    private lateinit var companyName: TextView
    private lateinit var title: TextView
    private lateinit var subTitle: TextView
    /**
     * Holds the price label and snapshot icon, which are looked up inside this section rather than
     * in the whole view.
     */
    private lateinit var vdrSection: View
    private lateinit var priceLabel: TextView
    private lateinit var snapshotIcon: ImageView
    private lateinit var nonTaxableContainer: View

    init {
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet?) {
        // A missing attribute defaults to 0, so the view starts in buy mode; the typed array is
        // recycled at once because it comes from a shared pool.
        val typedArray = context.theme.obtainStyledAttributes(attrs, StyleableAttrs.SwapOrderView, 0, 0)
        mode = typedArray.getInt(
            StyleableAttrs.SwapOrderView_mode,
            0,
        )
        typedArray.recycle()

        // Attaches the inflated layout to this view, so every findViewById below depends on this
        // running first.
        inflateView(
            this,
            LayoutIds.swap_order_view,
            true,
        )

        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL

        selectContract =
                findViewById(
                    ViewIds.select_contract,
                )
        selectContractLabel = findViewById(ViewIds.select_contract_label)
        loadingContract = findViewById(ViewIds.loading_contract)
        errorState = findViewById(ViewIds.error_state)
        contract = findViewById(ViewIds.contract)
        companyLogo = findViewById(ViewIds.company_logo)
        symbol = findViewById(ViewIds.symbol)
        companyName =
                findViewById(
                    ViewIds.company_name,
                )
        title = findViewById(ViewIds.title)
        subTitle = findViewById(ViewIds.sub_title)
        vdrSection = findViewById(ViewIds.vdr_section)
        priceLabel =
                vdrSection.findViewById(
                    ViewIds.price_label,
                )
        snapshotIcon =
                vdrSection.findViewById(
                    ViewIds.snapshot_icon,
                )
        nonTaxableContainer = findViewById(ViewIds.non_taxable_container)

        // Runs last because it writes to title, which is only assigned above.
        updateTitle()
    }

    /**
     * Binds the target contract while the title and subtitle describe the sold record v1. The
     * title shows v1's position as a formatted limit price. The subtitle shows the value m from
     * getLimitPrice for the parsed position, formatted with the target's order rules rather than
     * v1's.
     */
    fun bindSwap(
        activity: Activity,
        account: Account?,
        targetRecord: AlroLixData,
        targetOrderRules: OrderRulesResponse,
        v1: AlroLixData?,
        response: OrderRulesResponse?,
        showSecondary: Boolean,
    ) {
        val nonTaxableVisible: Boolean
        // All three conditions must hold; otherwise the title gets the amount template with an
        // empty amount and the subtitle is cleared.
        if (v1 != null && response != null && showSecondary) {
            val isUnknown = isUnknownSecType(v1)
            title.text =
                if (!isUnknown) {
                    StringResources.formatString(
                        StringIds.swap_sell_amount_title,
                        OrderPriceCalculator.getFormattedLimitPriceFromText(
                            v1,
                            v1.independentPosition,
                            response,
                            account,
                            false,
                        ),
                    )
                } else {
                    StringResources.getString(StringIds.swap_sell_title)
                }

            // A FUND sell record hides the subtitle here. Nothing in this method makes it visible
            // again, so a later non-FUND bind relies on a state setter to restore it.
            if (isUnknown) {
                subTitle.visibility = GONE
            }

            val independentQuantity = v1.independentPosition
            subTitle.text =
                if (StringUtils.isNotEmpty(independentQuantity) && !isUnknown) {
                    // The position text is parsed before pricing, so getLimitPrice receives a
                    // number rather than the raw string.
                    val position = BaseUIUtil.parsePosition(independentQuantity).toDouble()
                    val m =
                        OrderPriceCalculator.getLimitPrice(
                            v1,
                            response,
                            account,
                            position,
                            false,
                        )
                    StringResources.formatString(
                        StringIds.swap_subtitle_value,
                        OrderPriceCalculator.getFormattedPriceForValue(
                            targetRecord,
                            targetOrderRules,
                            account,
                            m,
                            false,
                        ),
                    )
                } else {
                    ""
                }
            // The non-taxable note appears only when isSameCompany is true for the sold and target
            // records.
            nonTaxableVisible =
                    SwapContractController.isSameCompany(
                        v1,
                        targetRecord,
                    )
        } else {
            title.text = StringResources.formatString(StringIds.swap_sell_amount_title, "")
            subTitle.text = ""
            nonTaxableVisible = false
        }
        BaseUIUtil.setVisibleOrGone(
            nonTaxableContainer,
            nonTaxableVisible,
        )
        // A listener is attached only while the container is shown, and the click uses the v1
        // captured here.
        if (nonTaxableVisible) nonTaxableContainer.setOnClickListener { view ->
            onNonTaxableClick(
                v1,
                this,
                view,
            )
        }
        // Runs after the title and subtitle are set, and switches the view into its bound contract
        // state.
        bindRecord(
            activity,
            targetRecord,
            targetOrderRules,
        )
    }

    /**
     * Only FUND counts; such records get the plain sell title and a hidden subtitle instead of
     * amounts.
     */
    private fun isUnknownSecType(sellRecord: AlroLixData): Boolean =
            sellRecord.secType == SecurityType.FUND

    /**
     * Chooses the buy or sell hint by mode and hides the hint for FUND. The color is reset to the
     * normal subtitle color on every call, which undoes the error color from setErrorState.
     */
    fun updateSubTitle(secType: SecurityType?) {
        when (mode) {
            MODE_BUY -> {
                if (secType == SecurityType.FUND) {
                    subTitle.visibility = GONE
                } else {
                    subTitle.setText(StringIds.swap_buy_subtitle)
                    subTitle.visibility = VISIBLE
                }
            }
            MODE_SELL -> {
                if (secType == SecurityType.FUND) {
                    subTitle.visibility = GONE
                } else {
                    subTitle.setText(StringIds.swap_sell_subtitle)
                    subTitle.visibility = VISIBLE
                }
            }
        }
        subTitle.setTextColor(BaseUIUtil.getThemeColorForView(subTitle, ColorIds.subtitle_text_color))
    }

    private fun updateTitle() {
        when (mode) {
            MODE_BUY -> {
                title.setText(StringIds.swap_buy_title)
            }
            MODE_SELL -> {
                title.setText(StringIds.swap_sell_title)
            }
        }
    }

    /**
     * Uses the same title rule as the first branch of bindSwap but leaves the subtitle untouched.
     */
    fun setSoldTitle(
        soldRecord: AlroLixData,
        soldOrderRules: OrderRulesResponse,
        account: Account?,
    ) {
        title.text =
            if (isUnknownSecType(soldRecord)) {
                StringResources.getString(StringIds.swap_sell_title)
            } else {
                StringResources.formatString(
                    StringIds.swap_sell_amount_title,
                    OrderPriceCalculator.getFormattedLimitPriceFromText(
                        soldRecord,
                        soldRecord.independentPosition,
                        soldOrderRules,
                        account,
                        false,
                    ),
                )
            }
    }

    /**
     * Fills the contract row and price section for one record and then shows the contract state,
     * hiding the select, loading and error containers.
     */
    private fun bindRecord(
        activity: Activity,
        record: AlroLixData,
        orderRules: OrderRulesResponse,
    ) {
        symbol.text =
            when {
                isUnknownSecType(record) -> record.underlying
                // An eligible record gets its underlying plus a smaller label built from security
                // type and exchanges; FUND and ineligible records show the bare underlying.
                OrderDisplayUtil.isOrderEligible(
                    true,
                    record.exchangeOrListingExchange,
                    record.secType?.code,
                    orderRules.unitName,
                    null,
                    record.listingExchange,
                    record.conidExchObject?.hasLegs() ?: false,
                ) -> {
                    OrderDisplayUtil.formatWithRelativeSize(
                        symbol.context,
                        record.underlying,
                        BaseUIUtil.buildFormattedLabel(
                            activity,
                            record.secType,
                            record.conidExchObject,
                            record.exchangeOrListingExchange,
                            record.listingExchange,
                        ),
                    )
                }
                else -> {
                    record.underlying
                }
            }
        companyName.text = record.companyName

        // Logos are requested only for stocks, keyed by the ImageView's hashCode. post queues the
        // update on this view's UI thread, whatever thread delivers the bitmap.
        if (SecurityType.isStock(record.secType)) {
            companyLogo.visibility = VISIBLE
            CompanyLogoManager.getInstance().requestLogoForSize(
                record,
                SwapContractController.getLogoTypeValue(),
                companyLogo.hashCode(),
            ) { bitmap ->
                post { setCompanyLogo(bitmap, this) }
            }
        } else {
            companyLogo.visibility = GONE
        }

        val show =
            BaseUIUtil.getMktDataShowMode(
                record.mktDataAvailability,
                record.secType?.code,
                record.exchangeOrListingExchange,
                record.halted,
                false,
            )

        // Falls back from last price to mark price to the "not available" text. For example, an
        // empty last price, a mark price of "12.5" and unit "USD" give "$12.5"; unit "EUR" gives
        // "12.5 EUR"; an empty unit leaves "12.5". The "not available" text never gets a unit.
        val unitName = orderRules.unitName
        var lastPrice = record.lastPrice
        if (StringUtils.isEmpty(lastPrice)) {
            lastPrice = StringUtils.notNull(record.markPrice)
        }
        if (StringUtils.isEmpty(lastPrice)) {
            lastPrice = StringResources.getString(StringIds.price_not_available)
        } else if (StringUtils.isEqual("USD", unitName)) {
            // In this raw string the first $ is literal, because a $ that is not followed by an
            // identifier is not a template.
            lastPrice = """$$lastPrice"""
        } else if (StringUtils.isNotEmpty(unitName)) {
            lastPrice = """${lastPrice} $unitName"""
        }

        // The label span depends on the market data show mode computed above, and the bidi wrap
        // keeps the price in order in right-to-left layouts.
        priceLabel.text =
            TextUtils.concat(
                StringResources.getString(StringIds.last_price_label),
                " ",
                BaseUIUtil.wrapWithBidi(
                    BaseUIUtil.getLabelSpan(
                        show,
                        lastPrice,
                    ),
                ),
            )

        // The snapshot button is offered when either snapshot or delayed data is available, and
        // its accessibility text names the underlying.
        if (ExchangeUtils.isSnapshotAvailable(record.mktDataAvailability) ||
            ExchangeUtils.isDelayedAvailable(record.mktDataAvailability)
        ) {
            snapshotIcon.setOnClickListener { view ->
                openSnapshot(
                    activity,
                    record,
                    orderRules,
                    view,
                )
            }
            snapshotIcon.visibility = VISIBLE
            snapshotIcon.contentDescription = StringResources.formatString(StringIds.snapshot_description, record.underlying)
        } else {
            snapshotIcon.visibility = GONE
        }

        selectContract.visibility = GONE
        loadingContract.visibility = GONE
        errorState.visibility = GONE
        contract.visibility = VISIBLE
        vdrSection.visibility = VISIBLE
    }

    /**
     * A non-FUND record gets the sell-position title; a FUND record keeps whatever title was set
     * before and hides the subtitle. The subtitle text is the formatted position, or empty when
     * there is none.
     */
    fun bindSellRecord(
        activity: Activity,
        recordData: AlroLixData,
        orderRules: OrderRulesResponse,
    ) {
        val isUnknown = isUnknownSecType(recordData)
        if (!isUnknown) {
            title.setText(StringIds.swap_sell_position_title)
        } else {
            subTitle.visibility = GONE
        }

        val formattedIndependentPosition = recordData.formattedIndependentPosition
        subTitle.text =
            when {
                StringUtils.isNotEmpty(formattedIndependentPosition) ->
                    StringResources.formatString(
                        StringIds.swap_subtitle_value,
                        formattedIndependentPosition,
                    )
                else -> ""
            }
        bindRecord(
            activity,
            recordData,
            orderRules,
        )
    }

    /**
     * View.setEnabled does not cascade to children, so each child that should look disabled is set
     * here. The loading, error and price views are not included.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        title.isEnabled = enabled
        subTitle.isEnabled = enabled

        symbol.isEnabled = enabled
        companyName.isEnabled = enabled

        selectContract.isEnabled = enabled
        contract.isEnabled = enabled

        selectContractLabel.isEnabled = enabled
    }

    /**
     * Hides every section and puts the message in the subtitle in the error color; only
     * updateSubTitle restores the normal color.
     */
    fun setErrorState(errorMessage: String?) {
        selectContract.visibility = GONE
        loadingContract.visibility = GONE
        errorState.visibility = VISIBLE
        contract.visibility = GONE
        vdrSection.visibility = GONE
        nonTaxableContainer.visibility = GONE

        subTitle.text = errorMessage
        subTitle.setTextColor(BaseUIUtil.getThemeColorForView(subTitle, ColorIds.error_text_color))
        subTitle.visibility = VISIBLE
    }

    /**
     * Shows only the loading placeholder; the title is left as it was, unlike setSelectState.
     */
    fun setLoadingState(secType: SecurityType) {
        selectContract.visibility = GONE
        loadingContract.visibility = VISIBLE
        errorState.visibility = GONE
        contract.visibility = GONE
        vdrSection.visibility = GONE
        nonTaxableContainer.visibility = GONE

        updateSubTitle(secType)
    }

    /**
     * Shows a popup anchored at the non-taxable container, with a message built from the
     * underlying.
     */
    fun setNonTaxableText(underlying: String?) {
        BaseUIUtil.showPopupAtLocation(
            nonTaxableContainer,
            StringResources.formatString(StringIds.non_taxable_message, underlying),
        )
    }

    /**
     * The listener goes to the three state containers instead of the layout itself, so taps on the
     * title or price section do not reach it.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        selectContract.setOnClickListener(listener)
        contract.setOnClickListener(
            listener,
        )
        errorState.setOnClickListener(listener)
    }

    /**
     * Shows the select hint and resets both title and subtitle to the mode's defaults.
     */
    fun setSelectState(secType: SecurityType) {
        selectContract.visibility = VISIBLE
        loadingContract.visibility = GONE
        errorState.visibility = GONE
        contract.visibility = GONE
        vdrSection.visibility = GONE
        nonTaxableContainer.visibility = GONE

        updateSubTitle(secType)
        updateTitle()
    }

    companion object {

        private fun onNonTaxableClick(
            v1: AlroLixData?,
            view: SwapOrderView,
            clickedView: View,
        ) {
            // No popup is shown when the sold record or its underlying is null.
            v1?.underlying?.let { it ->
                view.setNonTaxableText(
                    it,
                )
            }
        }

        private fun setCompanyLogo(
            bitmap: Bitmap?,
            view: SwapOrderView,
        ) {
            // A returned bitmap is scaled to fit the ImageView; a null result shows the default
            // logo instead.
            if (bitmap != null) {
                val scale =
                    BaseUIUtil.scaleCompanyLogo(
                        bitmap,
                        view.companyLogo,
                    )
                view.companyLogo.setImageBitmap(scale)
            } else {
                view.companyLogo.setImageResource(ResourceIds.default_company_logo)
            }
        }

        private fun openSnapshot(
            activity: Activity,
            v1: AlroLixData,
            orderRules: OrderRulesResponse,
            view: View,
        ) {
            // Opens the snapshot dialog with the record's contract exchange, its bbo exchange
            // keys, null for the fourth argument and the rules' unit name.
            SnapshotDialog.showSnapshotDialog(
                activity,
                v1.conidExch,
                v1.bboExchangeKeys,
                null,
                orderRules.unitName,
            )
        }

        /**
         * These values must match the integers used by the mode attribute in XML.
         */
        private const val MODE_BUY = 0
        private const val MODE_SELL = 1
    }
}
