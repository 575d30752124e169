/*
 * Binds an order-ticket title panel. Its views are looked up once, then filled from a record and
 * order state in update. update first shows or hides the toggle through OrderPreviewUtil, then
 * picks the main title by TitleContext and security type, adding a modify prefix where it applies.
 * It then decides whether the secondary text or the quote bar text is shown. buildTitleText
 * supplies the secondary text when no order-state name is given. The TitleContext passed at
 * construction sets the toggle icon and never changes.
 */
package atws.impact.orders

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.contracts.ContractDescription2
import app.contracts.SecurityType
import app.logging.StringUtils
import atws.app.R
import atws.shared.activity.orders.BaseOrderFragment.OrderStatePair
import atws.shared.control.AEventSide
import atws.shared.orders.preview.OrderPreviewUtil
import atws.shared.util.BaseUIUtil
import control.Record
import control.TradeAction
import l10n.L10N
import orders.OrderStatusRecord
import orders.TimeInForce

class TitleViewModel(titlePanel: View, titleContext: TitleContext) {
    private val context: TitleContext = titleContext
    private val panel = titlePanel
    private val titleLabel: TextView = panel.findViewById(R.id.titleLabelTextView)
    private val externalPositionView: TextView =
        panel.findViewById(R.id.titleExternalPositionHolder)
    private val quoteInfoHolder: View = panel.findViewById(R.id.quote_info_and_permission_bar_holder)
    private val secondaryTitle: TextView = panel.findViewById(R.id.secondaryTitleTextView)
    private val toggleButton: ImageView = panel.findViewById<ImageView>(R.id.focused_view_toggle).also {
        it.setImageResource(titleContext.toggleIconId)
    }
    val panelContext: Context
        get() = panel.context

    fun buildTitleText(
        context: Context,
        record: Record,
        secType: SecurityType,
        isComboOrBag: Boolean,
        isPre: Boolean,
        orderStatusRecord: OrderStatusRecord?
    ): CharSequence {
        // Funds flagged combo or pre show the fund name. Options and bags use the order status
        // description2 when present, else the contract description. Other combos get the symbol,
        // description and leg-ratio text, joined by a middle dot. Everything else gets a colored
        // label.
        return if ((isComboOrBag || isPre) && SecurityType.isFund(secType)) {
            record.fundName()
        } else if (SecurityType.isOptionOrBag(secType)) {
            // For options, specifically use the description field...
            val description = orderStatusRecord?.description2
            description ?: record.contractDescription()
        } else if (record.isCombo()) {
            // For other combos, get all the leg-ratio info.
            "${record.symbol()} ${record.contractDescription()} \u00B7 ${record.contract().ratioText()}"
        } else {
            BaseUIUtil.buildColoredRecordLabel(context, record, false)
        }

    }

    fun hideQuoteInfo() {
        quoteInfoHolder.visibility = View.GONE
    }

    fun setToggleClickListener(listener: View.OnClickListener?) {
        toggleButton.setOnClickListener(listener)
    }

    fun setSecondaryTitle(text: CharSequence?) {
        with(secondaryTitle) {
            // Null or empty text hides the view as GONE, so it takes no space.
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            setText(text)
        }
    }

    fun setTitleLabel(text: CharSequence) {
        titleLabel.text = text
    }

    fun bindBackNavigation(activity: Activity?) {
        panel.findViewById<View>(R.id.back_navigation)?.setOnClickListener {
            sendBackKey(activity, it)
        }
    }

    fun setExternalPosition(text: String?) {
        BaseUIUtil.setTextWithColorTag(externalPositionView, text)
    }

    private fun sendBackKey(
        activity: Activity?,
        @Suppress("UNUSED_PARAMETER") it: View
    ) {
        // The view argument is ignored; a BACK key code with a null event goes to the activity's
        // onKeyDown, and nothing happens when the activity is null.
        activity?.onKeyDown(
            KeyEvent.KEYCODE_BACK,
            null
        )
    }

    fun update(
        record: Record?,
        side: Char,
        underlying: String,
        isModify: Boolean,
        isAdvanced: Boolean,
        isPre: Boolean,
        orderType: TimeInForce? = null,
        orderStatePair: OrderStatePair? = null,
        orderStatusRecord: OrderStatusRecord? = null
    ) {
        val previewUtil = OrderPreviewUtil
        // INVISIBLE rather than GONE keeps the toggle's layout space while it is hidden.
        toggleButton.visibility = if (previewUtil.canShowPreview(
                record,
                isAdvanced,
                isModify || isPre,
                orderType,
                orderStatePair
            )
        ) View.VISIBLE else View.INVISIBLE

        // The time-in-force and preview contexts replace the record-based title entirely; in other
        // contexts, a null record leaves everything but the toggle untouched.
        if (context === TitleContext.FOCUSED_TIF) {
            val tifResource = L10N.getString(R.string.IMPACT_TIME_IN_FORCE_2)
            setTitleLabel(tifResource)
            setSecondaryTitle(null)
        } else if (context === TitleContext.FOCUSED_PREVIEW) {
            setTitleLabel("")
            setSecondaryTitle(null)
        } else if (record != null) {
            val secType = record.secTypeObj()
            val tradeAction = TradeAction.get(side)
            val qsSide = AEventSide.fromCode(record.eventSide())
            // Options and bags show the action name followed by the symbol.
            val titleText = if (SecurityType.isOption(secType) || SecurityType.isBag(secType)) {
                "${tradeAction.name()} ${record.symbol()}"
            } else if (record.isCombo() && qsSide != null) {
                // Combos with a known event side use a string resource. Simple new orders, or any
                // order whose sideFlag is not false, use the text from getSideTextRes; the rest
                // use the event side's display name.
                L10N.getString(
                    if ((!isAdvanced && !isModify) || record.sideFlag() != false) {
                        previewUtil.getSideTextRes(qsSide.side, tradeAction.code(), isAdvanced)
                    } else {
                        qsSide.displayName
                    }
                )
            } else if (SecurityType.isFuture(secType)) {
                "${tradeAction.name()} ${
                    ContractDescription2.describeContractFull(
                        record.contract(),
                        record.secType(),
                        record.symbol(),
                        record.expiry(),
                        record.contractDescription(),
                        record.multiplier(),
                        record.listingExchange(),
                        record.isCombo(),
                        null
                    )
                }"
            } else {
                "${tradeAction.name()} ${BaseUIUtil.wrapWithBidi(StringUtils.notNull(underlying))}"
            }
            // The prefix applies only to a modify outside pre mode, giving "<MODIFY_ORDER text>:
            // <title>".
            val finalTitle = if (!isPre && isModify) {
                "${L10N.getString(R.string.MODIFY_ORDER)}: $titleText"
            } else {
                titleText
            }

            setTitleLabel(finalTitle)

            // get the secondary text
            val baseSecondaryText = orderStatePair?.getName()
                ?: panelContext.let {
                    buildTitleText(it, record, secType, isPre, isModify, orderStatusRecord)
                }

            // if our secondary text is the same as the quoteBarText we don't display it...
            val quoteBarText = record.quoteBarText()
            // Empty secondary text, or text equal to the quote bar text, moves the quote bar text
            // into the external-position view and hides the secondary title. Otherwise the
            // secondary title is shown and the external-position view keeps whatever it held
            // before.
            if (StringUtils.isEmpty(baseSecondaryText) ||
                StringUtils.equals(quoteBarText, baseSecondaryText.toString())
            ) {
                setExternalPosition(quoteBarText)
                setSecondaryTitle(null)
            } else {
                setSecondaryTitle(baseSecondaryText)
            }
        }
    }

    /**
     * Each context carries the toggle icon; FOCUSED and FOCUSED_TIF share the same one.
     */
    enum class TitleContext(val toggleIconId: Int) {
        COMPLEX(R.drawable.ic_order_ticket_advanced),
        FOCUSED(R.drawable.ic_order_ticket_focused),
        FOCUSED_TIF(R.drawable.ic_order_ticket_focused),
        FOCUSED_PREVIEW(R.drawable.ic_delete)
    }
}
