/*
 * A RecyclerView list adapter that renders the order-conditions screen: a header, an
 * extended-hours switch, info banners, rows that add a condition type, group edges, AND/OR
 * connectors, placeholders and editable condition cells. onCreateViewHolder picks a holder class
 * from the row's type id, and the payload overload of onBindViewHolder sends each item to its
 * holder's bind method. Condition cells get a light refresh when the last payload is MARKET_DATA,
 * and a full bind otherwise. Holders never change the list themselves: each user action goes out
 * through ConditionsListener with the row's conditionItemRefId, and most actions first ask the
 * listener to clear focus. Shared helpers bind delete icons, selectors, input cells, record labels
 * and company logos for all the cell holders.
 */
package atws.activity.orders.orderconditions

import android.content.Context
import android.graphics.Typeface
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextClock
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.conditions.ConditionUnitStringSource
import atws.shared.logos.CompanyLogoManager
import atws.shared.util.BaseUIUtil
import contract.ContractKey
import contract.SecType
import control.Control
import formatting.RecordTextFormatter
import resources.ResourceUtils
import app.logging.StringUtils
import utils.BinarySelector
import utils.CommonUtils2
import utils.OrderConditionsInputCell
import utils.RecordUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * ConditionItemDiffCallback compares the items. Each row's view type is its item type id, and both
 * holder creation and binding switch on that id.
 */
open class OrderConditionsAdapter(context: Context, private val listener: OrderConditionsAdapter.ConditionsListener) : ListAdapter<IConditionItem, OrderConditionsAdapter.BaseConditionViewHolder>(ConditionItemDiffCallback) {

    /**
     * Created once from the constructor context and used by every inner holder to inflate its
     * layout.
     */
    private val inflater = LayoutInflater.from(context)
    private val recordFormatter = RecordTextFormatter(context)
    /**
     * Joins a month-day pattern for the default locale, the platform's short time pattern and a
     * zone-name suffix, giving something like "MMM dd h:mm a zz". The cast assumes getTimeInstance
     * returns a SimpleDateFormat. The pattern is built once, when the adapter is created.
     */
    private val timeFormatPattern = "${SimpleDateFormat("MMM dd", Locale.getDefault()).toPattern()} ${(DateFormat.getTimeInstance(DateFormat.SHORT) as SimpleDateFormat).toPattern()} zz"
    /**
     * Both formatters use the short localized style and render the date and time that
     * DateTimeViewHolder shows.
     */
    private val dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
    private val timeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)

    /**
     * Exposed so that InstrumentValueWatcher, which lives outside the adapter, can report edits.
     */
    fun getListener() = listener

    /**
     * The view type must be a type id that onCreateViewHolder and the bind switch both recognise.
     */
    override fun getItemViewType(position: Int): Int = currentList[position].itemType.id

    override fun onBindViewHolder(holder: BaseConditionViewHolder, position: Int) {
        // Binding is done in the overload with payloads
    }

    @Suppress("CyclomaticComplexMethod")
    override fun onBindViewHolder(holder: BaseConditionViewHolder, position: Int, payloads: MutableList<Any>) {
        // The item is read from currentList at the bound position, so it is the same list the diff
        // callback produced.
        val item = currentList[position]
        // The switch uses the holder's stored viewType. GFIS_AD and MODIFICATION_DISCLAIMER have
        // no branch because their holders are static layouts with nothing to bind.
        when (holder.viewType) {
            IConditionItem.ConditionItemType.HEADER.id -> (holder as HeaderViewHolder).bind(item as ConditionHeaderItem)
            IConditionItem.ConditionItemType.ALLOW_EXT_HOURS.id -> (holder as AllowExtHoursViewHolder).bind(item as AllowExtHoursItem)
            IConditionItem.ConditionItemType.INFO_BANNER.id -> (holder as InfoBannerViewHolder).bindInfo(item as InfoBannerItem)
            IConditionItem.ConditionItemType.AVAILABLE_CONDITION_ITEM.id -> (holder as AvailableConditionViewHolder).bind(item as AvailableConditionItem)
            IConditionItem.ConditionItemType.GROUP_VERTICAL_EDGE.id -> (holder as GroupVerticalEdgeViewHolder).bindEdge(item as GroupVerticalEdgeItem)
            IConditionItem.ConditionItemType.AND_OR.id -> (holder as AndOrViewHolder).bind(item as AndOrItem)
            IConditionItem.ConditionItemType.PLACEHOLDER.id -> (holder as PlaceholderViewHolder).bind(item as PlaceholderItem)
            IConditionItem.ConditionItemType.CONDITION_CELL_PRICE.id,
            IConditionItem.ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL.id,
            IConditionItem.ConditionItemType.CONDITION_CELL_INSTRUMENT_TRADED.id,
            IConditionItem.ConditionItemType.CONDITION_CELL_USER_METRICS.id,
            IConditionItem.ConditionItemType.CONDITION_CELL_DATE_TIME.id -> {
                val conditionCellHolder = holder as ConditionCellBinder
                // Only the last payload is checked. An empty payload list, as for a new row or a
                // plain change notification, gives a full bind. Merged payloads give a full bind
                // unless MARKET_DATA arrived last.
                val isMarketDataPayload = payloads.lastOrNull() == ConditionCellChangePayloadType.MARKET_DATA
                if (isMarketDataPayload) {
                    // A market-data refresh leaves the input cell, the selector and the click
                    // listeners alone, so a value the user is typing is not reset by price ticks.
                    conditionCellHolder.updateMarketData(item as ConditionCellItem)
                } else {
                    conditionCellHolder.bindFull(item as ConditionCellItem)
                }
            }
        }
    }

    /**
     * Each known type id maps to exactly one holder class. Any other id falls back to the header
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseConditionViewHolder {
        return when (viewType) {
            IConditionItem.ConditionItemType.HEADER.id -> HeaderViewHolder(parent, viewType)
            IConditionItem.ConditionItemType.GFIS_AD.id -> GfisAdViewHolder(parent, viewType)
            IConditionItem.ConditionItemType.MODIFICATION_DISCLAIMER.id -> ModificationDisclaimerViewHolder(parent, viewType)
            IConditionItem.ConditionItemType.ALLOW_EXT_HOURS.id -> AllowExtHoursViewHolder(parent, viewType)
            IConditionItem.ConditionItemType.INFO_BANNER.id -> InfoBannerViewHolder(parent, viewType)
            IConditionItem.ConditionItemType.AVAILABLE_CONDITION_ITEM.id -> AvailableConditionViewHolder(parent, viewType)
            IConditionItem.ConditionItemType.GROUP_VERTICAL_EDGE.id -> GroupVerticalEdgeViewHolder(parent, viewType)
            IConditionItem.ConditionItemType.AND_OR.id -> AndOrViewHolder(parent, viewType)
            IConditionItem.ConditionItemType.CONDITION_CELL_PRICE.id -> PriceViewHolder(parent, viewType)
            IConditionItem.ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL.id -> ToolWithLabelViewHolder(parent, viewType)
            IConditionItem.ConditionItemType.CONDITION_CELL_INSTRUMENT_TRADED.id -> InstrumentTradedViewHolder(parent, viewType)
            IConditionItem.ConditionItemType.CONDITION_CELL_USER_METRICS.id -> UserMetricsViewHolder(parent, viewType)
            IConditionItem.ConditionItemType.CONDITION_CELL_DATE_TIME.id -> DateTimeViewHolder(parent, viewType)
            IConditionItem.ConditionItemType.PLACEHOLDER.id -> PlaceholderViewHolder(parent, viewType)
            else -> HeaderViewHolder(parent, viewType)
        }
    }

    /**
     * Inflates the layout into parent without attaching it, as RecyclerView requires. It keeps
     * viewType so onBindViewHolder can choose the bind method.
     */
    abstract inner class BaseConditionViewHolder(parent: ViewGroup, layoutId: Int, val viewType: Int) : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {
        init {
            // A tap on the row's own background only asks the listener to clear focus. Child views
            // with their own click listeners consume their taps instead.
            itemView.setOnClickListener { listener.clearFocus() }
        }
    }

    /**
     * Each holder's position parameter receives the viewType that onCreateViewHolder passes, and
     * it is forwarded as viewType.
     */
    inner class PlaceholderViewHolder(parent: ViewGroup, position: Int) : BaseConditionViewHolder(parent, R.layout.order_conditions_cell_item_placeholder, position) {
        private val deleteIcon = itemView.findViewById<ImageView>(R.id.ivDelete)

        init {
            deleteIcon.setOnClickListener {
                // The position is read when the click happens, not captured at bind time, so the
                // right item is removed even after the list has shifted. While the holder is
                // detached or the list is being recomputed it is NO_POSITION, and the click is
                // ignored.
                val currentPosition = bindingAdapterPosition
                if (currentPosition != RecyclerView.NO_POSITION) {
                    val item = currentList[currentPosition] as PlaceholderItem
                    // Every removal from this adapter asks the listener to notify the change.
                    listener.onConditionCellRemoved(item.conditionItemRefId, true)
                }
            }
        }

        fun bind(item: PlaceholderItem) {
            // A hidden icon keeps the click listener set in init, but it cannot be tapped.
            deleteIcon.isVisible = item.showDeleteIcon
        }
    }

    /**
     * Shows a live clock in the contract's time zone plus tappable date and time fields that open
     * pickers. The init block hides the logo, the secondary label and the extra label, which this
     * row does not use.
     */
    inner class DateTimeViewHolder(parent: ViewGroup, position: Int) : BaseConditionViewHolder(parent, R.layout.order_conditions_cell_item_date_time, position), ConditionCellBinder {
        private val label = itemView.findViewById<TextView>(R.id.tvLabel)
        private val clock = itemView.findViewById<TextClock>(R.id.textClock)
        private val deleteIcon = itemView.findViewById<ImageView>(R.id.ivDelete)
        private val selector = itemView.findViewById<BinarySelector>(R.id.orderConditionsSelector)
        private val dateView = itemView.findViewById<TextView>(R.id.tvExchangeDate)
        private val timeView = itemView.findViewById<TextView>(R.id.tvExchangeTime)

        init {
            label.typeface = Typeface.create(label.typeface, Typeface.BOLD)
            itemView.findViewById<View>(R.id.tvLabelSecondary).isVisible = false
            itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(OrderConditionType.DATE_TIME.iconResId())
            itemView.findViewById<View>(R.id.ivLogo).isVisible = false
            itemView.findViewById<View>(R.id.tvExtPosHolder).isVisible = false
            // Both formats get the same pattern, so the clock looks the same whether or not the
            // device uses 24-hour time; the locale's short time pattern already decides between 12
            // and 24 hours.
            clock.format24Hour = timeFormatPattern
            clock.format12Hour = timeFormatPattern
        }

        /**
         * A date/time condition has no market data, so a MARKET_DATA payload changes nothing here.
         */
        override fun updateMarketData(item: ConditionCellItem) {
            // do nothing
        }

        override fun bindFull(item: ConditionCellItem) {
            label.text = item.conditionType.conditionCellItemHeader()
            // The clock shows the current time in the contract's zone, and the "zz" suffix of the
            // pattern names that zone.
            clock.timeZone = item.uiOrderConditionParam.contractTimeZoneString
            bindDeleteIcon(deleteIcon, item)
            bindSelector(selector, item)

            // If no date or time is chosen yet, the value is null and the field is shown empty.
            val date = item.uiOrderConditionParam.date?.format(dateFormatter)
            val time = item.uiOrderConditionParam.time?.format(timeFormatter)

            dateView.text = date
            // The error background applies per field: it is used only when the item is flagged in
            // error and this field is null. For example, with a date set but no time, only the
            // time field turns to the error style.
            dateView.background = AppCompatResources.getDrawable(itemView.context, if (item.isError && item.uiOrderConditionParam.date == null) R.drawable.order_conditions_input_cell_background_error else R.drawable.ripple_background_8dp_bg_level_4)
            // The listener is replaced on each full bind so that it captures the current item's
            // ref id after the holder is reused.
            dateView.setOnClickListener {
                listener.clearFocus()
                listener.showDatePicker(item.conditionItemRefId)
            }

            timeView.text = time
            timeView.background = AppCompatResources.getDrawable(itemView.context, if (item.isError && item.uiOrderConditionParam.time == null) R.drawable.order_conditions_input_cell_background_error else R.drawable.ripple_background_8dp_bg_level_4)
            timeView.setOnClickListener {
                listener.clearFocus()
                listener.showTimePicker(item.conditionItemRefId)
            }
        }
    }

    /**
     * A static layout with no bind step and no listeners beyond the base row click.
     */
    inner class GfisAdViewHolder(parent: ViewGroup, position: Int) : BaseConditionViewHolder(parent, R.layout.gfis_row_order_conditions, position) {
    }

    /**
     * A row offering a condition type that can be added. Tapping it passes the item to the
     * listener with no edit context.
     */
    inner class AvailableConditionViewHolder(parent: ViewGroup, position: Int) : BaseConditionViewHolder(parent, R.layout.order_conditions_available_condition_item, position) {
        private val iv = itemView.findViewById<ImageView>(R.id.ivAction)
        private val label = itemView.findViewById<TextView>(R.id.tvLabel)
        private val container = itemView.findViewById<View>(R.id.availableItemContainer)
        private val background = itemView.findViewById<View>(R.id.background2)
        fun bind(item: AvailableConditionItem) {
            label.text = item.conditionType.availableConditionRowTitle()
            iv.setImageResource(item.conditionType.iconResId())
            container.setOnClickListener {
                listener.clearFocus()
                listener.onAvailableConditionSelected(item, null)
            }
            // The background depends on the row's place in its block: a lone row has both first
            // and last set and gets its own shape, and the other rows get the top, bottom or
            // middle shape.
            container.background = AppCompatResources.getDrawable(itemView.context, when {
                item.isFirst && item.isLast -> R.drawable.available_order_conditions_item_background
                item.isFirst -> R.drawable.available_order_conditions_top_item_background
                item.isLast -> R.drawable.available_order_conditions_bottom_item_background
                else -> R.drawable.available_order_conditions_middle_item_background
            })
            // A row inside a group shows the second background and gets width 0, which in
            // ConstraintLayout means its constraints decide the width. A row outside any group
            // spans the parent.
            background.isVisible = item.groupId != null
            (container.layoutParams as ConstraintLayout.LayoutParams).width = if (item.groupId == null) ConstraintLayout.LayoutParams.MATCH_PARENT else 0
        }
    }

    /**
     * The connector between two conditions. Only one of the AND and OR labels is shown at a time,
     * and the visible label carries the click action and the styling.
     */
    inner class AndOrViewHolder(parent: ViewGroup, position: Int) : BaseConditionViewHolder(parent, R.layout.order_conditions_and_or_item, position) {
        private val bottomLine = itemView.findViewById<View>(R.id.bottomLine)
        private val andLabel = itemView.findViewById<TextView>(R.id.tvAnd)
        private val orLabel = itemView.findViewById<TextView>(R.id.tvOr)
        private val background = itemView.findViewById<View>(R.id.background2)

        fun bind(item: AndOrItem) {
            // The true branch shows AND and the false branch shows OR; the parameter name does not
            // reflect that.
            setLabelVisible(item.isAnd)
            val label = if (item.isAnd) andLabel else orLabel
            styleLabel(label, item)
            bottomLine.isVisible = item.isModifyMode
            // The extra background appears only for AND connectors.
            background.isVisible = item.isAnd
            // When isClickable is false the label is dimmed to half opacity and disabled; when
            // true it is fully opaque and enabled.
            label.alpha = if (item.isClickable) 1.0f else .5f
            label.isEnabled = item.isClickable
        }

        fun setLabelVisible(visible: Boolean) {
            if (visible) {
                selectLabel(andLabel, true)
                selectLabel(orLabel, false)
            } else {
                selectLabel(orLabel, true)
                selectLabel(andLabel, false)
            }
        }

        /**
         * The unselected label is made invisible and given zero height, so it takes no vertical
         * room in the LinearLayout. Replacing the layout params each time also drops any margins
         * or weight set in the XML.
         */
        fun selectLabel(label: TextView, select: Boolean) {
            if (select) {
                label.isVisible = true
                label.layoutParams = LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            } else {
                label.isInvisible = true
                label.layoutParams = LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, 0)
            }
        }

        /**
         * The ripple background appears only once the item is marked clicked. In modify mode the
         * label gets the accent tint and the inverse text colour.
         */
        private fun styleLabel(label: TextView, item: AndOrItem) {
            label.background = AppCompatResources.getDrawable(itemView.context, if (item.isClicked) R.drawable.order_conditions_and_or_ripple_background else R.drawable.order_conditions_and_or_non_ripple_background)
            label.backgroundTintList = if (item.isModifyMode) BaseUIUtil.getThemeColorStateList(itemView.context, R.attr.colorAccent) else null
            label.setOnClickListener {
                // Tapping AND toggles the connector, while tapping OR reports a selection. Here
                // the listener is called before focus is cleared, which is the reverse of the
                // other rows.
                if (item.isAnd) {
                    listener.onAndOrToggled(item.conditionItemRefId)
                } else {
                    listener.onAndOrSelected(item.conditionItemRefId)
                }
                listener.clearFocus()
            }
            label.setTextColor(BaseUIUtil.getThemeColor(itemView.context, if (item.isModifyMode) R.attr.fg_inverse else R.attr.fg_primary))
        }
    }

    /**
     * The top block: description texts plus a selector choosing whether the conditions submit or
     * cancel the order.
     */
    inner class HeaderViewHolder(parent: ViewGroup, position: Int) : BaseConditionViewHolder(parent, R.layout.order_conditions_header_item, position) {
        private val selector = itemView.findViewById<BinarySelector>(R.id.submitIfCancelIfSelector)
        private val desc1 = itemView.findViewById<TextView>(R.id.tvDesc1)
        private val desc2 = itemView.findViewById<TextView>(R.id.tvDesc2)

        fun bind(item: ConditionHeaderItem) {
            // Modify mode swaps the first description for the post-submission disclaimer.
            desc1.text = ResourceUtils.getString(if (item.isModifyMode) R.string.CONDITIONAL_ORDERS_MODIFICATION_DISCLAIMER_POST_ORDER_SUBMIT else R.string.ORDER_CONDITIONS_HEADER_DESC_1)
            // The second description is parsed as legacy-mode HTML, so markup in the string
            // resource renders as styled text.
            desc2.text = Html.fromHtml(ResourceUtils.getString(if (item.isCancelOrder) R.string.ORDER_CONDITIONS_HEADER_DESC_2_CANCEL else R.string.ORDER_CONDITIONS_HEADER_DESC_2_SUBMIT), Html.FROM_HTML_MODE_LEGACY)

            // The first value is true for submit and false for cancel. The second is false in
            // modify mode, and also when conditional cancellation is not allowed.
            selector.setParams(BinarySelector.BinarySelectorParams(item.isCancelOrder.not(), item.isModifyMode.not() && item.allowConditionalCancellation))
            // Selector changes are forwarded after clearing focus. A plain click on the selector
            // only clears focus.
            selector.setOnParamsChangedListener {
                listener.clearFocus()
                listener.onHeaderSelectorParamsChanged(it)
            }
            selector.setOnClickListener {
                listener.clearFocus()
            }
        }
    }

    /**
     * A static disclaimer layout with nothing to bind.
     */
    inner class ModificationDisclaimerViewHolder(parent: ViewGroup, position: Int) : BaseConditionViewHolder(parent, R.layout.order_conditions_modification_disclaimer_item, position)
    inner class AllowExtHoursViewHolder(parent: ViewGroup, position: Int) : BaseConditionViewHolder(parent, R.layout.order_conditions_allow_ext_hours_item, position) {
        private val extHoursSwitch = itemView.findViewById<SwitchCompat>(R.id.swExtHours)
        private val extHoursLabel = itemView.findViewById<TextView>(R.id.tvExtHours)
        private val clickableOverlay = itemView.findViewById<View>(R.id.clickableOverlay)

        fun bind(item: AllowExtHoursItem) {
            // The theme's selectable background, and so the touch feedback, appears only when
            // extended hours are allowed.
            clickableOverlay.background = if (item.isAllowed) AppCompatResources.getDrawable(itemView.context, BaseUIUtil.getThemeResourceId(itemView.context, R.attr.selectableItemBackground)) else null
            if (item.isAllowed) {
                // The switch is flipped locally first and then the listener is told.
                // onExtHoursToggled carries no value, only the event.
                clickableOverlay.setOnClickListener {
                    listener.clearFocus()
                    extHoursSwitch.isChecked = !extHoursSwitch.isChecked
                    listener.onExtHoursToggled()
                }
            } else {
                // When extended hours are not allowed, a tap only clears focus, so the switch
                // cannot be changed from this row.
                clickableOverlay.setOnClickListener {
                    listener.clearFocus()
                }
            }
            extHoursSwitch.isEnabled = item.isAllowed
            extHoursLabel.isEnabled = item.isAllowed
            // The checked state is set from the model on every bind, which overrides any local
            // flip once the list is rebound.
            extHoursSwitch.isChecked = item.isChecked
        }
    }

    inner class GroupVerticalEdgeViewHolder(parent: ViewGroup, position: Int) : BaseConditionViewHolder(parent, R.layout.order_conditions_group_vertical_edge, position) {
        fun bindEdge(item: GroupVerticalEdgeItem) {
            // Top and bottom edges share one layout; the bottom edge is the same view turned
            // upside down.
            itemView.rotation = if (item.isTop) 0f else 180f
        }
    }

    inner class InfoBannerViewHolder(parent: ViewGroup, position: Int) : BaseConditionViewHolder(parent, R.layout.order_conditions_info_banner_view_holder, position) {
        private val infoText = itemView.findViewById<TextView>(R.id.tvInfo)

        fun bindInfo(infoBannerItem: InfoBannerItem) {
            infoText.text = infoBannerItem.text
        }
    }

    /**
     * Condition-cell holders implement both modes. updateMarketData refreshes only the values that
     * come from market data, while bindFull also rebinds inputs, selectors and listeners.
     */
    interface ConditionCellBinder {
        fun updateMarketData(item: ConditionCellItem)
        fun bindFull(item: ConditionCellItem)
    }

    /**
     * The one channel for user actions. Each row is identified by its conditionItemRefId string,
     * not by its list position.
     */
    interface ConditionsListener {
        fun onHeaderSelectorParamsChanged(params: BinarySelector.BinarySelectorParams)

        fun clearFocus()

        fun onAndOrToggled(conditionItemRefId: String)

        /**
         * Both callers in this adapter pass true.
         */
        fun onConditionCellRemoved(conditionItemRefId: String, notifyChange: Boolean)

        fun showTimePicker(conditionItemRefId: String)

        fun onAndOrSelected(conditionItemRefId: String)

        fun onSelectorParamsChanged(conditionItemRefId: String, params: BinarySelector.BinarySelectorParams)

        fun showSelectionDialog(conditionItemRefId: String)

        fun onCellValueChanged(conditionItemRefId: String, params: OrderConditionsInputCell.OrderConditionsInputCellParams)

        fun showDatePicker(conditionItemRefId: String)

        fun onExtHoursToggled()

        fun onCellValueChangedForId(conditionItemRefId: String, value: String)

        /**
         * This adapter always passes null as the edit context.
         */
        fun onAvailableConditionSelected(item: AvailableConditionItem, editContext: OrderConditionsToolSearchResultHolder?)
    }

    /**
     * The icon is hidden in modify mode, so conditions cannot be removed there. The listener is
     * still attached, but it cannot be reached while the icon is hidden.
     */
    fun bindDeleteIcon(ivDelete: ImageView, item: ConditionCellItem) {
        ivDelete.isVisible = item.isModifyMode.not()
        ivDelete.setOnClickListener {
            listener.clearFocus()
            listener.onConditionCellRemoved(item.conditionItemRefId, true)
        }
    }

    /**
     * Looks up the record for the condition's contract id and sets its text label. Colour tags in
     * that label are handled by setTextWithColorTag.
     */
    private fun bindLabelText(labelView: TextView, conditionCellItem: ConditionCellItem) {
        BaseUIUtil.setTextWithColorTag(labelView, Control.getInstance().getRecord(conditionCellItem.uiOrderConditionParam.conditionCondIdEx).textLabel)
    }

    private fun bindInputCell(inputCell: OrderConditionsInputCell, item: ConditionCellItem) {
        inputCell.setOnParamsChangedListener {
            listener.onCellValueChanged(item.conditionItemRefId, it)
        }
        // Builds the cell from the value (empty if null), the unit, an error flag, the input type,
        // order rules from the price-rule result, input filters and placeholder text. The error
        // flag is true only when the item is in error and isInputCellFilled returns exactly false,
        // so a null result shows no error.
        inputCell.setParams(OrderConditionsInputCell.OrderConditionsInputCellParams(item.inputCellValueString.orEmpty(), getUnitString(item), item.isError && item.conditionType.isInputCellFilled(item.uiOrderConditionParam) == false, item.conditionType.inputCellInputType(item.uiOrderConditionParam), item.marketDataParam.conditionPriceRuleResult?.orderRulesResponse, item.conditionType.getInputCellInputFilters(item.uiOrderConditionParam), item.conditionType.inputCellPlaceHolderText(item.uiOrderConditionParam)))
    }

    private fun bindSelector(selector: BinarySelector, item: ConditionCellItem) {
        // The old listener is detached before the new params are set. If setParams reports a
        // change, a rebind is therefore not passed to the listener as if the user had made it.
        selector.setOnParamsChangedListener(null)
        // The first value is true only when valueOp is exactly "<="; any other operator, or null,
        // gives false. The selector is disabled in modify mode.
        selector.setParams(BinarySelector.BinarySelectorParams(item.uiOrderConditionParam.valueOp == "<=", item.isModifyMode.not()))
        selector.setOnParamsChangedListener {
            listener.clearFocus()
            listener.onSelectorParamsChanged(item.conditionItemRefId, it)
        }
        selector.setOnClickListener {
            listener.clearFocus()
        }
    }

    /**
     * Formats the record for the condition's contract id together with the label built from the
     * same record.
     */
    private fun bindRecordValue(view: TextView, item: ConditionCellItem, context: Context) {
        val record = Control.getInstance().getRecord(item.uiOrderConditionParam.conditionCondIdEx)
        view.text = recordFormatter.formatConditionsCellTouchpoints(RecordUtils.formatRecord(record), BaseUIUtil.buildRecordLabel(context, record))
    }

    private fun loadCompanyLogo(ivLogo: ImageView, item: ConditionCellItem) {
        val secType = SecType.get(item.uiOrderConditionParam.tradeSecType)
        // The conid comes from the ContractKey parsed from conditionCondIdEx, or is null when
        // there is no id.
        val conid = item.uiOrderConditionParam.conditionCondIdEx?.let { ContractKey(it).conId }
        var imageLoaded = false
        // The request is keyed by the ImageView's hash code, so each view has its own request.
        CompanyLogoManager.getInstance().requestLogoByName(conid, CompanyLogoConditionHandler.logoType, ivLogo.hashCode().toString()) { bitmap ->
            if (bitmap != null) {
                imageLoaded = true
                ivLogo.setImageBitmap(bitmap)
            }
        }
        // imageLoaded is true here only if the callback ran synchronously with a bitmap. Otherwise
        // the empty-company placeholder is shown, and a bitmap that arrives later through the
        // callback replaces it.
        if (imageLoaded.not()) {
            ivLogo.setImageResource(R.drawable.logo_empty_company)
        }
    }

    /**
     * A price condition cell with a contract label, market-data text, a company logo, a comparison
     * selector, a value input and a trigger-method selector.
     */
    inner class PriceViewHolder(parent: ViewGroup, position: Int) : BaseConditionViewHolder(parent, R.layout.order_conditions_cell_item_price, position), ConditionCellBinder {
        private val priceMethod = itemView.findViewById<TextView>(R.id.tvPriceMethodSelector)
        private val priceMethodIcon = itemView.findViewById<ImageView>(R.id.ivPriceMethodSelector)
        private val label = itemView.findViewById<TextView>(R.id.tvLabel)
        private val secondaryLabel = itemView.findViewById<TextView>(R.id.tvLabelSecondary)
        private val deleteIcon = itemView.findViewById<ImageView>(R.id.ivDelete)
        private val selector = itemView.findViewById<BinarySelector>(R.id.orderConditionsSelector)
        private val inputCell = itemView.findViewById<OrderConditionsInputCell>(R.id.orderConditionsInputCell)
        private val logo = itemView.findViewById<ImageView>(R.id.ivLogo)
        private val extPosHolder = itemView.findViewById<TextView>(R.id.tvExtPosHolder)

        init {
            itemView.findViewById<View>(R.id.textClock).isVisible = false
            itemView.findViewById<View>(R.id.ivIconCircleBackground).isVisible = false
            itemView.findViewById<View>(R.id.ivIcon).isVisible = false
        }

        /**
         * Refreshes the label, the market-data text, the unit, the logo and the extra label, but
         * not the entered value.
         */
        override fun updateMarketData(item: ConditionCellItem) {
            bindRecordValue(label, item, itemView.context)
            secondaryLabel.text = item.conditionType.getMarketDataSpannable(item, itemView.context)
            inputCell.setUnitText(getUnitString(item))
            loadCompanyLogo(logo, item)
            bindLabelText(extPosHolder, item)
        }

        override fun bindFull(item: ConditionCellItem) {
            bindRecordValue(label, item, itemView.context)
            secondaryLabel.text = item.conditionType.getMarketDataSpannable(item, itemView.context)
            loadCompanyLogo(logo, item)
            bindDeleteIcon(deleteIcon, item)
            bindSelector(selector, item)
            bindInputCell(inputCell, item)
            // With no trigger method id the method text is empty. Otherwise it is the display name
            // found by fromId.
            val priceType = if (item.uiOrderConditionParam.triggerMethodId != null) PriceTriggerMethod.fromId(item.uiOrderConditionParam.triggerMethodId).displayName else ""
            // In modify mode the method field uses the input-cell background and, together with
            // its icon, is dimmed to half opacity.
            priceMethod.background = AppCompatResources.getDrawable(itemView.context, if (item.isModifyMode) R.drawable.order_conditions_input_cell_background else R.drawable.ripple_background_8dp_bg_level_4)
            priceMethod.text = priceType
            priceMethod.setOnClickListener {
                listener.showSelectionDialog(item.conditionItemRefId)
                listener.clearFocus()
            }
            priceMethod.alpha = if (item.isModifyMode) 0.5f else 1.0f
            priceMethodIcon.alpha = if (item.isModifyMode) 0.5f else 1.0f
            bindLabelText(extPosHolder, item)
        }
    }
    /**
     * The condition type decides where the unit comes from: its own fixed string, the market-data
     * unit, or the currency of the contract's record. Any null result becomes an empty string.
     */
    private fun getUnitString(item: ConditionCellItem) = item.conditionType.getConditionUnitStringSource().let {
        when (it) {
            ConditionUnitStringSource.NORMAL -> {
                item.conditionType.inputCellUnitString()
            }

            ConditionUnitStringSource.MARKET_DATA -> {
                item.marketDataParam.marketDataUnitString
            }

            ConditionUnitStringSource.RECORD_CURRENCY -> {
                Control.getInstance().getRecord(item.uiOrderConditionParam.conditionCondIdEx).currency
            }
        }
    }.orEmpty()

    /**
     * Like the price cell but without a trigger method. A market-data refresh does not update the
     * unit text here.
     */
    inner class ToolWithLabelViewHolder(parent: ViewGroup, position: Int) : BaseConditionViewHolder(parent, R.layout.order_conditions_cell_item_tool_with_label, position), ConditionCellBinder {
        private val label = itemView.findViewById<TextView>(R.id.tvLabel)
        private val secondaryLabel = itemView.findViewById<TextView>(R.id.tvLabelSecondary)
        private val deleteIcon = itemView.findViewById<ImageView>(R.id.ivDelete)
        private val inputLabel = itemView.findViewById<TextView>(R.id.tvInputCellLabel)
        private val selector = itemView.findViewById<BinarySelector>(R.id.orderConditionsSelector)
        private val inputCell = itemView.findViewById<OrderConditionsInputCell>(R.id.orderConditionsInputCell)
        private val logo = itemView.findViewById<ImageView>(R.id.ivLogo)
        private val extPosHolder = itemView.findViewById<TextView>(R.id.tvExtPosHolder)

        init {
            itemView.findViewById<View>(R.id.textClock).isVisible = false
            itemView.findViewById<View>(R.id.ivIcon).isVisible = false
            itemView.findViewById<View>(R.id.ivIconCircleBackground).isVisible = false
        }

        override fun updateMarketData(item: ConditionCellItem) {
            bindRecordValue(label, item, itemView.context)
            secondaryLabel.text = item.conditionType.getMarketDataSpannable(item, itemView.context)
            loadCompanyLogo(logo, item)
            bindLabelText(extPosHolder, item)
        }

        override fun bindFull(item: ConditionCellItem) {
            bindRecordValue(label, item, itemView.context)
            secondaryLabel.text = item.conditionType.getMarketDataSpannable(item, itemView.context)
            loadCompanyLogo(logo, item)
            bindDeleteIcon(deleteIcon, item)
            bindSelector(selector, item)
            bindInputCell(inputCell, item)
            // bindSelector still runs, but the selector is visible only for types that have a
            // greater-or-equal/less-or-equal choice.
            selector.isVisible = item.conditionType.hasGteLteSelector()
            // The text above the input comes from the condition type.
            inputLabel.text = item.conditionType.conditionCellItemInputLabel()
            bindLabelText(extPosHolder, item)
        }
    }

    /**
     * A cell showing the traded instrument's exchange and security type. onCreateViewHolder always
     * uses the default multiLine of false, which shows the exchange as read-only text; a subclass
     * can pass true to show an editable exchange input instead.
     */
    open inner class InstrumentTradedViewHolder(parent: ViewGroup, position: Int, private val multiLine: Boolean = false) : BaseConditionViewHolder(parent, R.layout.order_conditions_cell_item_instrument_traded, position), ConditionCellBinder {
        private val label = itemView.findViewById<TextView>(R.id.tvLabel)
        private val secondaryLabel = itemView.findViewById<TextView>(R.id.tvLabelSecondary)
        private val deleteIcon = itemView.findViewById<ImageView>(R.id.ivDelete)
        private val exchangeValue = itemView.findViewById<TextView>(R.id.tvExchangeValue)
        private val instrumentType = itemView.findViewById<TextView>(R.id.tvInstrumentTypeValue)
        private val logo = itemView.findViewById<ImageView>(R.id.ivLogo)
        /**
         * Public because InstrumentValueWatcher reads the current text from this view.
         */
        val exchangeInput = itemView.requireViewById<TextView>(R.id.etExchangeValue)
        private val inputLayout = itemView.requireViewById<View>(R.id.tilInput)

        init {
            itemView.findViewById<View>(R.id.textClock).isVisible = false
            itemView.findViewById<View>(R.id.ivIcon).isVisible = false
            itemView.findViewById<View>(R.id.ivIconCircleBackground).isVisible = false
            label.setTypeface(null, Typeface.BOLD)
            itemView.findViewById<View>(R.id.tvExtPosHolder).isVisible = false
        }

        /**
         * Without a contract id there is no record to read, so a market-data refresh does nothing.
         */
        override fun updateMarketData(item: ConditionCellItem) {
            if (item.uiOrderConditionParam.conditionCondIdEx != null) {
                setSecondaryText(item)
                loadCompanyLogo(logo, item)
            }
        }

        override fun bindFull(item: ConditionCellItem) {
            val exchange = item.uiOrderConditionParam.tradeExchange
            label.text = item.conditionType.conditionCellItemHeader()
            setSecondaryText(item)
            loadCompanyLogo(logo, item)
            bindDeleteIcon(deleteIcon, item)
            exchangeValue.isVisible = multiLine.not()
            inputLayout.isVisible = multiLine
            if (multiLine) {
                // A stored "ANY" or an empty exchange leaves the input blank instead of showing
                // the word.
                exchangeInput.text = exchange.takeIf { isEmptyString(it).not() }
                // The watcher reports each edit with this item's ref id through the adapter's
                // listener.
                exchangeInput.addTextChangedListener(InstrumentValueWatcher(this@OrderConditionsAdapter, item, this))
            } else {
                // An exchange of "ANY" in any letter case, or an empty one, shows the localized
                // ANY text. Any other value is shown as it is.
                exchangeValue.text = if (isEmptyString(exchange)) ResourceUtils.getString(R.string.ANY_V2) else exchange
            }
            val secTypeCode = item.uiOrderConditionParam.tradeSecType
            // A null code or exactly "ANY" shows the localized ANY text, and this check is
            // case-sensitive. Any other code is resolved through SecType.
            instrumentType.text = if (!(secTypeCode == "ANY" || secTypeCode == null)) SecType.get(secTypeCode).run { resolveName() } else ResourceUtils.getString(R.string.ANY_V2)
        }

        /**
         * Builds the secondary text from the trade symbol followed by " - " and the record's
         * exchange code. The exchange part is added only when a contract id exists; otherwise it
         * is empty.
         */
        private fun setSecondaryText(item: ConditionCellItem) {
            val conIdValue = item.uiOrderConditionParam.conditionCondIdEx
            val symbol = item.uiOrderConditionParam.tradeSymbol.orEmpty()
            val exchange = conIdValue?.let { Control.getInstance().getRecord(it).exchangeCode }?.let {
                " - $it"
            }.orEmpty()
            val string = SpannableString("${symbol} ${exchange}").apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, symbol.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The symbol is enlarged by the ratio of the large text size to the medium text
                // size. For example, large 20 and medium 16 give a relative size of 1.25.
                setSpan(RelativeSizeSpan(ResourceUtils.getDimension(R.dimen.order_conditions_large_text_size).toFloat() / ResourceUtils.getDimension(R.dimen.order_conditions_medium_text_size)), 0, symbol.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            secondaryLabel.text = string
        }

        /**
         * True for null, for an empty string, or for "ANY" in any letter case.
         */
        private fun isEmptyString(exchange: String?) = CommonUtils2.equalsIgnoreCase(exchange, "ANY") || StringUtils.isEmptyString(exchange)
    }

    /**
     * A cell for a user-metrics condition: a type icon instead of a company logo, a selector, a
     * value input and an optional hint.
     */
    inner class UserMetricsViewHolder(parent: ViewGroup, position: Int) : BaseConditionViewHolder(parent, R.layout.order_conditions_cell_item_user_metrics, position), ConditionCellBinder {
        private val label = itemView.findViewById<TextView>(R.id.tvLabel)
        private val secondaryLabel = itemView.findViewById<TextView>(R.id.tvLabelSecondary)
        private val deleteIcon = itemView.findViewById<ImageView>(R.id.ivDelete)
        private val selector = itemView.findViewById<BinarySelector>(R.id.orderConditionsSelector)
        private val inputCell = itemView.findViewById<OrderConditionsInputCell>(R.id.orderConditionsInputCell)
        private val hintText = itemView.findViewById<TextView>(R.id.tvUserMetricsInputCellHint)
        private val icon = itemView.findViewById<ImageView>(R.id.ivIcon)

        init {
            label.typeface = Typeface.create(label.typeface, Typeface.BOLD)
            itemView.findViewById<View>(R.id.textClock).isVisible = false
            itemView.findViewById<View>(R.id.ivLogo).isVisible = false
            itemView.findViewById<View>(R.id.tvExtPosHolder).isVisible = false
        }

        /**
         * Refreshes only the market-data text and the unit. The header, input and icon depend only
         * on the condition type and stored values.
         */
        override fun updateMarketData(item: ConditionCellItem) {
            secondaryLabel.text = item.conditionType.getMarketDataSpannable(item, itemView.context)
            inputCell.setUnitText(getUnitString(item))
        }

        override fun bindFull(item: ConditionCellItem) {
            label.text = item.conditionType.conditionCellItemHeader()
            secondaryLabel.text = item.conditionType.getMarketDataSpannable(item, itemView.context)
            bindDeleteIcon(deleteIcon, item)
            bindSelector(selector, item)
            bindInputCell(inputCell, item)
            // The hint is shown only when the condition type supplies text for it.
            hintText.isVisible = item.conditionType.userMetricsHintText() != null
            hintText.text = item.conditionType.userMetricsHintText()
            icon.setImageResource(item.conditionType.iconResId())
        }
    }
}
