/*
 * Converts an amount between two currencies with two input fields that take typed digits only from
 * an in-layout keyboard, plus a wheel list of preset amounts and percentages of the available
 * balance. The host activity supplies a converter controller and both currencies on attach. Text
 * watchers parse each field with defaultFormat and call updateAmountFields, which stores the
 * amount in the controller and writes the converted value into the other field. The focus listener
 * hands the focused field's input connection to the keyboard and to the wheel adapter, so wheel
 * taps type into whichever field has focus. Watchers are attached only between onStart and onStop,
 * and the preview button pushes both field values into the controller before choosing a dialog.
 */
package atws.impact.converter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragmentActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.orders.oe2.Oe2KeyboardView
import atws.shared.ui.AbstractTextWatcher
import atws.shared.util.BaseUIUtil
import currency.Currency2
import currency.ExchangeRateCalculator
import app.ui.flag.FlagImageLoader
import ixrivik.BaseRemoteFileDownloader
import resources.StringResources
import app.logging.StringUtils
import utils.CommonUtils2
import utils.NumberUtils
import utils.commitComposedText
import utils.deleteSurroundingComposing
import utils.inflateView
import java.text.NumberFormat
import java.text.ParseException

class ImpactConverterFragment : ImpactConverterBaseFragment() {
    /**
     * Ignores both callback arguments and reloads both flags whenever any download finishes;
     * registered in onViewReady and removed in clearRootView.
     */
    private val downloadListener = BaseRemoteFileDownloader.DownloadListener2 { _, _ -> onDownloadComplete() }
    private lateinit var fromCurrencyFlag: ImageView
    private lateinit var fromCurrencyCode: TextView
    private lateinit var fromInput: EditText
    private lateinit var fromAvailableAmount: TextView
    private lateinit var deleteFromView: View
    private lateinit var exchangeRateView: TextView
    private lateinit var toCurrencyFlag: ImageView
    private lateinit var toCurrencyCode: TextView
    private lateinit var toInput: EditText
    private lateinit var deleteToView: View
    private lateinit var keyboard: Oe2KeyboardView
    private lateinit var wheelRecyclerView: RecyclerView
    private lateinit var previewButton: Button
    private lateinit var amountSelectorAdapter: AmountSelectorAdapter
    private lateinit var fromInputTextWatcher: TextWatcher
    private lateinit var toInputTextWatcher: TextWatcher
    private lateinit var validFromInputColor: ColorStateList
    /**
     * Theme warning colour resolved in onViewReady; stays 0 until then.
     */
    private var warningColor = 0

    /**
     * Taken from the host activity in onAttachGuarded and cleared in onDetach, so every use goes
     * through a safe call and does nothing while unset.
     */
    private var converterController: ImpactCurrencyConverterSubscription? = null
    /**
     * Both currencies are read once at attach time and not refreshed by this class afterwards.
     */
    private var fromCurrency: Currency2? = null
    private var toCurrency: Currency2? = null

    private fun onDownloadComplete() {
        updateCurrencyFlags()
    }

    /**
     * An empty field counts as 0.0. Both values are written to the controller before prepareAlert
     * runs, so it sees what is on screen. A null result opens the preview sheet; any other result
     * opens the alert sheet.
     */
    private fun onPreviewClick(v: View) {
        converterController?.apply {
            setPrimaryValue(if (fromInput.text.isEmpty()) 0.0 else defaultFormat.parse(fromInput.text.toString()).toDouble())
            setSecondaryValue(if (toInput.text.isEmpty()) 0.0 else defaultFormat.parse(toInput.text.toString()).toDouble())
            if (prepareAlert() == null) {
                ImpactConverterPreviewBottomSheetDialog.create().show(childFragmentManager, "atws.impact.converter.ImpactConverterPreviewBottomSheetDialog")
            } else {
                ImpactCurrencyConverterAlertBottomSheetDialog.create().show(childFragmentManager, "")
            }
        }
    }

    /**
     * Setting "0" fires the watcher while started, and selectByAmount(0.0) then picks the same
     * item resetSelection chose: 0 / 100 + 4 = position 4 with fractions shown.
     */
    private fun onFromDeleteClick(v: View) {
        amountSelectorAdapter.resetSelection()
        fromInput.setText("0")
    }

    private fun onToDeleteClick(v: View) {
        amountSelectorAdapter.resetSelection()
        toInput.setText("0")
    }

    /**
     * Shows the rate for one unit of the source currency, for example "1 USD ~ 0.92 EUR", with
     * bidi wrapping so the text keeps its order in right-to-left layouts. Nothing changes while
     * the controller has no active pair.
     */
    private fun updateExchangeRateText() {
        converterController?.getActivePair()?.let { pair ->
            val rate = ExchangeRateCalculator.INSTANCE.getRate(pair, fromCurrency)
            val rateStr = fromCurrency?.code
            val toRateStr: String = NumberUtils.PRECISE_FORMAT.format(rate)
            exchangeRateView.text = BaseUIUtil.wrapWithBidi("1 $rateStr ~ $toRateStr ${toCurrency?.code}")
        }
    }

    private fun setFromFlag(image: Bitmap?) {
        fromCurrencyFlag.setImageBitmap(image)
    }

    private fun setToFlag(image: Bitmap?) {
        toCurrencyFlag.setImageBitmap(image)
    }

    /**
     * Enabled when at least one controller amount passes isNullOrZeroOrMax; with both amounts at 0
     * the button is disabled.
     */
    private fun updatePreviewButton() {
        converterController?.apply {
            previewButton.isEnabled = !CommonUtils2.isNullOrZeroOrMax(fromAmount) || !CommonUtils2.isNullOrZeroOrMax(toAmount)
        }
    }

    /**
     * Each load is keyed by the target ImageView's hashCode, and the bitmap goes to that view in
     * the callback; a currency without a code leaves its flag untouched.
     */
    private fun updateCurrencyFlags() {
        fromCurrency?.code?.apply {
            FlagImageLoader.instance().loadImageBySize(
                FlagImageLoader.imageFileName(this),
                fromCurrencyFlag.hashCode()
            ) {
                setFromFlag(it)
            }
        }
        toCurrency?.code?.apply {
            FlagImageLoader.instance().loadImageBySize(
                FlagImageLoader.imageFileName(this),
                toCurrencyFlag.hashCode()
            ) {
                setToFlag(it)
            }
        }
    }

    /**
     * Shared by both inputs, each with its own delete button. Shows the delete button only while
     * focused and binds the keyboard and wheel to the focused field.
     */
    class FocusChangeListener(
        private val keyboard: Oe2KeyboardView,
        private val deleteButton: View,
        private val wheelController: AmountSelectorAdapter
    ) : View.OnFocusChangeListener {

        override fun onFocusChange(v: View, hasFocus: Boolean) {
            deleteButton.visibility = if (hasFocus) View.VISIBLE else View.GONE
            // Percent items appear only while the source field has focus; the showFractions setter
            // shifts the selection and notifies the insert or remove.
            wheelController.showFractions = hasFocus && v.id == R.id.from_input
            wheelController.notifyDataSetChanged()
            val editText = v as EditText
            // The text is captured before an empty field is reset to "0". For an empty field str
            // stays empty, the parse below throws, and the amount falls back to 0.0.
            var str = editText.text.toString().trim()
            if (StringUtils.isNullOrEmpty(str)) {
                editText.setText("0")
            }
            if (hasFocus) {
                // A fresh input connection is created on each focus gain. On focus loss the
                // keyboard gets null, and the same value is then passed to the wheel, so wheel
                // taps only write into a focused field.
                val conn = editText.onCreateInputConnection(EditorInfo())
                keyboard.inputConnection = conn
                val amount = try {
                    defaultFormat.parse(str).toDouble()
                } catch (e: ParseException) {
                    CommonUtils2.logError("Impact converter focus change - number is unparseable, select 0")
                    0.0
                }
                wheelController.selectByAmount(amount)
            } else {
                keyboard.inputConnection = null
            }
            wheelController.setInputConnection(keyboard.inputConnection)
        }
    }

    /**
     * Only a host of type ImpactCurrencyConverterActivity supplies the controller and currencies;
     * any other host leaves them null.
     */
    override fun onAttachGuarded(ctx: Context) {
        (getBaseActivity() as? ImpactCurrencyConverterActivity)?.let {
            converterController = it.getSubscription4()
            fromCurrency = converterController?.activeFromInstrument
            toCurrency = converterController?.activeToInstrument
            it.title = ""
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_converter_fragment, container, false)
    }

    /**
     * The download callback is removed before the base teardown so no late download touches
     * released views.
     */
    override fun clearRootView() {
        FlagImageLoader.instance().removeCallback(downloadListener)
        super.clearRootView()
    }

    /**
     * Selection stays disabled until the first resume, so selectByAmount calls made before that
     * leave selectedPosition unchanged.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        amountSelectorAdapter.isSelectionEnabled = true
    }

    /**
     * The wheel selection is saved here and read back in onViewStateRestored.
     */
    override fun saveState(outState: Bundle) {
        super.saveState(outState)
        outState.putInt(AmountSelectorAdapter.SAVED_STATE_SELECTED_POSITION, amountSelectorAdapter.selectedPosition)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        fromCurrencyFlag = view.findViewById(R.id.from_currency_flag)
        fromCurrencyCode = view.findViewById(R.id.from_currency_code)
        fromInput = view.findViewById(R.id.from_input)
        fromAvailableAmount = view.findViewById(R.id.from_available_amount)
        deleteFromView = view.findViewById(R.id.delete_from)
        exchangeRateView = view.findViewById(R.id.exchange_rate)

        toCurrencyFlag = view.findViewById(R.id.to_currency_flag)
        toCurrencyCode = view.findViewById(R.id.to_currency_code)
        toInput = view.findViewById(R.id.to_input)
        deleteToView = view.findViewById(R.id.delete_to)

        keyboard = view.findViewById(R.id.keyboard)
        // The in-layout keyboard is limited to numeric input.
        keyboard.setInputType(InputType.TYPE_CLASS_NUMBER)

        amountSelectorAdapter = AmountSelectorAdapter()
        wheelRecyclerView = view.findViewById<RecyclerView>(R.id.layout_wheel_holder).also {
            it.adapter = amountSelectorAdapter
        }

        previewButton = view.findViewById(R.id.preview_conversion)
        previewButton.setOnClickListener(::onPreviewClick)

        deleteFromView.setOnClickListener(::onFromDeleteClick)
        deleteToView.setOnClickListener(::onToDeleteClick)

        validFromInputColor = AppCompatResources.getColorStateList(fromInput.context, R.color.impact_fg_strong_selector)
        warningColor = BaseUIUtil.getThemeColor(fromInput.context, R.attr.colorWarning)

        // The system soft keyboard is suppressed in favour of the in-layout one. Select-all on
        // focus makes the first keystroke replace the whole amount.
        fromInput.showSoftInputOnFocus = false
        fromInput.setSelectAllOnFocus(true)
        fromInput.onFocusChangeListener = FocusChangeListener(keyboard, deleteFromView, amountSelectorAdapter)

        // Empty text counts as 0.0. A parse failure is logged and skipped, so the other field
        // keeps its old value.
        fromInputTextWatcher = object : AbstractTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                try {
                    val amount: Number = if (s.isEmpty()) 0.0 else defaultFormat.parse(s.toString())
                    updateAmountFields(fromInput, amount.toDouble())
                } catch (e: Exception) {
                    CommonUtils2.logException(e)
                }
            }
        }

        toInput.showSoftInputOnFocus = false
        toInput.setSelectAllOnFocus(true)
        toInput.onFocusChangeListener = FocusChangeListener(keyboard, deleteToView, amountSelectorAdapter)

        toInputTextWatcher = object : AbstractTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                try {
                    val amount: Number = if (s.isEmpty()) 0.0 else defaultFormat.parse(s.toString())
                    updateAmountFields(toInput, amount.toDouble())
                } catch (e: Exception) {
                    CommonUtils2.logException(e)
                }
            }
        }

        // Only a fresh start seeds both fields and focuses the source field; restored text comes
        // back with the saved view state. Watchers are not attached yet, so these calls do not run
        // updateAmountFields.
        if (savedInstanceState == null) {
            fromInput.setText("0")
            toInput.setText("0")
            fromInput.requestFocus()
        }

        fromCurrencyCode.text = fromCurrency?.code
        // Shows the available balance of the source currency, prefixed with "~", inside the
        // AVAILABLE_CURRENCY_ string.
        fromAvailableAmount.text = StringResources.getFormattedString(
            R.string.AVAILABLE_CURRENCY_,
            BaseUIUtil.wrapWithBidi("~${defaultFormat.format(fromCurrency?.availableAmount)} ${fromCurrency?.code}")
        )

        toCurrencyCode.text = toCurrency?.code

        previewButton.text = StringResources.getFormattedString(R.string.CONVERSION_PREVIEW_2, fromCurrency?.code, toCurrency?.code)

        onConvertAction()
        // maxAmount sets how many value items the wheel shows while fractions are on; it is 0.0
        // when there is no source currency.
        amountSelectorAdapter.maxAmount = fromCurrency?.availableAmount ?: 0.0
        updatePreviewButton()
        // The callback is registered before the refreshes are queued so their completion reaches
        // onDownloadComplete. The direct load below shows whatever image is already available.
        FlagImageLoader.instance().registerCallback(downloadListener)
        fromCurrency?.code?.let {
            FlagImageLoader.instance().enqueueRefresh(FlagImageLoader.imageFileName(it))
        }
        toCurrency?.code?.let {
            FlagImageLoader.instance().enqueueRefresh(FlagImageLoader.imageFileName(it))
        }
        updateCurrencyFlags()
    }

    /**
     * Recolours the source field from its restored text.
     */
    override fun restoreState(savedInstanceState: Bundle?) {
        super.restoreState(savedInstanceState)
        updateAvailableAmountColor()
    }

    override fun getToolbarBehavior(): BaseFragmentActivity.ToolbarBehavior {
        return BaseFragmentActivity.ToolbarBehavior.NONE
    }

    /**
     * The update is posted to the UI thread, so callers on other threads can trigger it. It is
     * skipped while no activity is attached.
     */
    override fun onConvertAction() {
        activity?.runOnUiThread { updateExchangeRateText() }
    }

    override fun getConversionType(): ImpactConverterBaseFragment.Type = ImpactConverterBaseFragment.Type.CONVERT

    /**
     * Dropping the controller here makes later preview, colour and amount updates skip their
     * controller steps.
     */
    override fun onDetach() {
        super.onDetach()
        converterController = null
    }

    /**
     * Watchers are attached only while the fragment is started. Text set while it is stopped does
     * not reach the controller.
     */
    override fun onStart() {
        super.onStart()
        fromInput.addTextChangedListener(fromInputTextWatcher)
        toInput.addTextChangedListener(toInputTextWatcher)
    }

    override fun onStop() {
        super.onStop()
        fromInput.removeTextChangedListener(fromInputTextWatcher)
        toInput.removeTextChangedListener(toInputTextWatcher)
    }

    /**
     * Overrides the adapter's default selection with the saved one.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            amountSelectorAdapter.selectedPosition = savedInstanceState.getInt(AmountSelectorAdapter.SAVED_STATE_SELECTED_POSITION)
        }
    }

    override fun getSubtitle2(): String {
        return ""
    }

    /**
     * This fragment has no subscription of its own; its data comes through converterController.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun getSubscriptionName(): String {
        return "ImpactConverterFragment"
    }

    /**
     * Example: typing 250 in the source field stores fromAmount 250 and writes the active pair's
     * conversion of 250 into the target field. The target field's watcher is detached around that
     * setText so the write does not run this method again in the other direction. Only the edited
     * side's amount goes to the controller; onPreviewClick sends both later.
     */
    private fun updateAmountFields(changedEditText: EditText, amount: Double) {
        amountSelectorAdapter.selectByAmount(amount)
        when (changedEditText) {
            fromInput -> {
                converterController?.fromAmount = amount
                toInput.removeTextChangedListener(toInputTextWatcher)
                toInput.setText(defaultFormat.format(converterController?.getActivePair()?.convert(amount, fromCurrency)).toString())
                toInput.addTextChangedListener(toInputTextWatcher)
            }
            toInput -> {
                converterController?.toAmount = amount
                fromInput.removeTextChangedListener(fromInputTextWatcher)
                fromInput.setText(defaultFormat.format(converterController?.getActivePair()?.convert(amount, toCurrency)).toString())
                fromInput.addTextChangedListener(fromInputTextWatcher)
            }
        }
        updatePreviewButton()
        updateAvailableAmountColor()
    }

    private fun updateAvailableAmountColor() {
        // The entered amount is compared without truncation. For example, 100.5 against an
        // available 100 shows the warning colour.
        val enteredAmount = if (fromInput.text.isEmpty()) 0.0 else defaultFormat.parse(fromInput.text.toString()).toDouble()
        // With no source currency the valid colour is always used.
        if (fromCurrency?.let { enteredAmount > it.availableAmount } == true) {
            fromAvailableAmount.setTextColor(warningColor)
            fromInput.setTextColor(warningColor)
        } else {
            fromAvailableAmount.setTextColor(validFromInputColor)
            fromInput.setTextColor(validFromInputColor)
        }
    }

    companion object {
        /**
         * The getter returns the shared NumberUtils.DEFAULT_FORMAT used for parsing and display
         * throughout this class.
         */
        val defaultFormat: NumberFormat
            get() = NumberUtils.DEFAULT_FORMAT

        /** A format of its own (a balance table keeps it) with the digits of the converter's inputs. */
        @JvmStatic
        fun currencyFormatter(): NumberFormat = defaultFormat.clone() as NumberFormat
    }

    /**
     * Wheel of preset amounts. With fractions shown, positions 0 to 3 are 100%, 75%, 50% and 25%,
     * and position p from 4 on shows (p - 4) * 100. Example: maxAmount 1250 gives 4 + 12 + 1 = 17
     * items, with values 0 to 1200. With fractions hidden, position p shows p * 100 and the item
     * count is Int.MAX_VALUE.
     */
    class AmountSelectorAdapter : RecyclerView.Adapter<AmountSelectorAdapter.AmountItemViewHolder>() {

        /**
         * Gates both selectByAmount and the index shift in the showFractions setter.
         */
        var isSelectionEnabled = false

        // selection is either the index (0..3) of a percent value or the position of an amount value (-1 if none)
        var selectedPosition = SELECTED_POSITION_AMOUNT_VALUE

        /**
         * Keeps the same amount highlighted when the percent items come or go. Example: position 6
         * (amount 200) becomes 2 when they are hidden and 6 again when they return. The shift
         * happens only while selection is enabled.
         */
        var showFractions = true
            set(value) {
                if (field == value) {
                    return
                }
                field = value
                if (value) {
                    if (isSelectionEnabled) {
                        selectedPosition = if (selectedPosition != MINUS_ONE_INDEX) selectedPosition + ITEM_COUNT_PERCENT_SELECTION else MINUS_ONE_INDEX
                    }
                    notifyItemRangeInserted(0, ITEM_COUNT_PERCENT_SELECTION)
                } else {
                    if (isSelectionEnabled) {
                        selectedPosition = if (selectedPosition != MINUS_ONE_INDEX) selectedPosition - ITEM_COUNT_PERCENT_SELECTION else MINUS_ONE_INDEX
                    }
                    notifyItemRangeRemoved(0, ITEM_COUNT_PERCENT_SELECTION)
                }
            }

        var maxAmount = 0.0

        /**
         * Selects the amount 0 item, which is position 4 or 0 depending on showFractions, and
         * redraws both the old and the new item.
         */
        fun resetSelection() {
            val oldPosition = selectedPosition
            selectedPosition = if (showFractions) ITEM_COUNT_PERCENT_SELECTION else 0
            notifyItemChanged(selectedPosition)
            if (oldPosition != MINUS_ONE_INDEX) {
                notifyItemChanged(oldPosition)
            }
        }

        /**
         * The amount is truncated to an Int, and only whole hundreds select an item. Example:
         * 300.7 becomes 300 and selects position 3 + 4 = 7 with fractions shown, while 250 clears
         * the selection to -1.
         */
        fun selectByAmount(amount: Double) {
            if (!isSelectionEnabled) {
                return
            }
            val oldPosition = selectedPosition
            val intAmout = amount.toInt()
            selectedPosition = if (intAmout % 100 == 0) {
                intAmout / 100 + if (showFractions) ITEM_COUNT_PERCENT_SELECTION else 0
            } else {
                MINUS_ONE_INDEX
            }
            if (oldPosition != MINUS_ONE_INDEX) {
                notifyItemChanged(oldPosition)
            }
            if (selectedPosition != MINUS_ONE_INDEX) {
                notifyItemChanged(selectedPosition)
            }
        }

        /**
         * Input connection of the focused field, supplied by FocusChangeListener; null while no
         * field has focus.
         */
        private var inputConnection: InputConnection? = null
        fun setInputConnection(conn: InputConnection?) {
            inputConnection = conn
        }

        /**
         * Example: with maxAmount 1250, the 75% item gives (1250 * 0.75).toInt() = 937, and value
         * position 7 gives 300. The focused field's whole text is deleted around the cursor and
         * replaced by the formatted amount. With no connection, only the highlight moves.
         */
        private fun applySelection(clickedPosition: Int) {
            var amount = if (showFractions) {
                if (clickedPosition in PERCENT_SELECTION_POSITIONS) {
                    val percentMultiplier = when (clickedPosition) {
                        SELECTED_POSITION_100_PERCENT -> 1.0
                        SELECTED_POSITION_75_PERCENT -> 0.75
                        SELECTED_POSITION_50_PERCENT -> 0.5
                        SELECTED_POSITION_25_PERCENT -> 0.25
                        else -> throw IllegalArgumentException()
                    }
                    ((maxAmount * percentMultiplier).toInt())
                } else {
                    100 * (clickedPosition - ITEM_COUNT_PERCENT_SELECTION)
                }
            } else {
                100 * clickedPosition
            }
            // Without this, the watcher would call selectByAmount for 937, which is not a whole
            // hundred, and clear the clicked selection.
            isSelectionEnabled = false // disable selection so the text change below does not reselect by amount
            inputConnection?.let { connection ->
                val extractedText = connection.getExtractedText(ExtractedTextRequest(), 0)
                connection.deleteSurroundingComposing(extractedText.text.length, extractedText.text.length)
                connection.commitComposedText(defaultFormat.format(amount), 1)
            }
            isSelectionEnabled = true
            val oldPosition = selectedPosition
            selectedPosition = clickedPosition
            if (oldPosition != MINUS_ONE_INDEX) {
                notifyItemChanged(oldPosition)
            }
            notifyItemChanged(selectedPosition)
        }

        /**
         * Value items run from 0 up to the largest whole hundred not above maxAmount.
         */
        override fun getItemCount(): Int {
            return if (showFractions) {
                ITEM_COUNT_PERCENT_SELECTION + (maxAmount / 100).toInt() + 1
            } else {
                Int.MAX_VALUE
            }
        }

        /**
         * Percent items exist only while fractions are shown; otherwise every position is a value
         * item.
         */
        override fun getItemViewType(position: Int): Int {
            // 0 - value item
            // 1 - percent item
            return if (showFractions && position in PERCENT_SELECTION_POSITIONS) 1 else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AmountItemViewHolder {
            return when (viewType) {
                0 -> ValueItemViewHolder(parent, this)
                1 -> PercentItemViewHolder(parent, this)
                else -> throw IllegalArgumentException("View type $viewType does not exist.")
            }
        }

        /**
         * The bind parameter named position carries the percent index for percent items but the
         * amount for value items.
         */
        override fun onBindViewHolder(holder: AmountItemViewHolder, position: Int) {
            // percent items are bound with their index, value items with their amount
            val value = if (showFractions) {
                if (position in PERCENT_SELECTION_POSITIONS) position else (position - ITEM_COUNT_PERCENT_SELECTION) * 100
            } else {
                position * 100
            }
            holder.bind(value, position == selectedPosition)
        }

        /**
         * Holders forward clicks to applySelection. The NO_POSITION check drops clicks on a holder
         * that no longer has an adapter position.
         */
        abstract class AmountItemViewHolder(parent: ViewGroup, private val mAdapter: AmountSelectorAdapter) :
            RecyclerView.ViewHolder(parent.inflateView(R.layout.order_entry_spinner_item_new, false)) {
            val textView: TextView = itemView.findViewById(R.id.text1)
            private val selectedDrawable: Drawable? = AppCompatResources.getDrawable(parent.context, R.drawable.impact_wheel_selected_item_shape)

            init {
                textView.setOnClickListener {
                    val clickedPos = bindingAdapterPosition
                    if (clickedPos != RecyclerView.NO_POSITION) {
                        mAdapter.applySelection(clickedPos)
                    }
                }
            }

            /**
             * Only the selected item gets the highlight drawable; the background is cleared on
             * rebind so recycled views lose an old highlight.
             */
            open fun bind(position: Int, isSelectedItem: Boolean) {
                textView.background = if (isSelectedItem) selectedDrawable else null
            }
        }

        /**
         * Maps the percent index 0 to 3 to its label; any other index throws.
         */
        class PercentItemViewHolder(parent: ViewGroup, adapter: AmountSelectorAdapter) : AmountItemViewHolder(parent, adapter) {
            override fun bind(position: Int, isSelectedItem: Boolean) {
                super.bind(position, isSelectedItem)
                textView.text = when (position) {
                    SELECTED_POSITION_100_PERCENT -> "100%"
                    SELECTED_POSITION_75_PERCENT -> "75%"
                    SELECTED_POSITION_50_PERCENT -> "50%"
                    SELECTED_POSITION_25_PERCENT -> "25%"
                    else -> throw IllegalArgumentException()
                }
            }
        }

        /**
         * Shows the bound amount in the shared default format.
         */
        class ValueItemViewHolder(parent: ViewGroup, adapter: AmountSelectorAdapter) : AmountItemViewHolder(parent, adapter) {
            override fun bind(position: Int, isSelectedItem: Boolean) {
                super.bind(position, isSelectedItem)
                textView.text = defaultFormat.format(position)
            }
        }

        companion object {
            const val SAVED_STATE_SELECTED_POSITION = "SAVED_STATE_SELECTED_POSITION"

            /**
             * Equal to ITEM_COUNT_PERCENT_SELECTION, so the starting selection is the amount 0
             * item after the four percent items.
             */
            private const val SELECTED_POSITION_AMOUNT_VALUE = 4
            private const val ITEM_COUNT_PERCENT_SELECTION = 4
            private const val MINUS_ONE_INDEX = -1

            private const val SELECTED_POSITION_100_PERCENT = 0
            private const val SELECTED_POSITION_75_PERCENT = 1
            private const val SELECTED_POSITION_50_PERCENT = 2
            private const val SELECTED_POSITION_25_PERCENT = 3

            /**
             * Covers indices 0 to 3, the four percent items at the head of the list.
             */
            private val PERCENT_SELECTION_POSITIONS = IntRange(SELECTED_POSITION_100_PERCENT, SELECTED_POSITION_25_PERCENT)
        }
    }
}
