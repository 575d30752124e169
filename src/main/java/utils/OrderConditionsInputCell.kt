/*
 * A ConstraintLayout cell for editing one order-condition value. The value goes either through a
 * free-text EditText or, when the params carry order rules, through a spinner price editor.
 * setParams stores the caller's params object and sets up whichever input is visible. From then on
 * the text watcher and the spinner selection callback write the value back into that same object
 * and pass it to the ParamsListener. A listener set before setParams also hears about the default
 * price that setParams may write.
 */
package utils

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.nav.AppFacade
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds
import atws.activity.orders.orderconditions.OrderConditionsPriceEditor
import atws.shared.activity.orders.OrderUtils
import atws.shared.ui.editor.PriceEditorAdapter
import atws.shared.ui.editor.TwsSpinnerEditor
import atws.shared.util.BaseUIUtil
import com.google.android.material.textfield.TextInputLayout
import orders.OrderRulesResponse

class OrderConditionsInputCell @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(
    context, attrs, defStyleAttr
), TwsSpinnerEditor.OnItemSelectedListener {

    /**
     * The cell keeps the very instance passed to setParams and changes its fields in place, so the
     * caller's object always holds the current value and error state.
     */
    data class OrderConditionsInputCellParams(
        var valueString: String = "",
        var unitString: String = "",
        var isError: Boolean = false,
        var inputType: Int = InputType.TYPE_NULL,
        var orderRulesResponse: OrderRulesResponse? = null,
        val inputFilters: List<InputFilter>? = null,
        val placeHolderText: String? = null
    )

    /**
     * Each call receives the same params instance that the cell holds, after its valueString has
     * been updated.
     */
    fun interface ParamsListener {
        fun onParamsChanged(params: OrderConditionsInputCellParams)
    }

    private val editText: EditText
    private val inputLayout: TextInputLayout
    private val unitView: TextView
    private val priceEditor: OrderConditionsPriceEditor

    private var paramsListener: ParamsListener? = null
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        // Every text change copies the whole text into valueString. The error state is cleared
        // only when characters were actually removed or inserted, so a no-op change (before and
        // count both zero) keeps the error background.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val string = s?.toString() ?: ""
            params.valueString = string
            if (params.isError) {
                if (before > 0 || count > 0) {
                    params.isError = false
                    updateBackground()
                }
            }
            paramsListener?.onParamsChanged(params)
        }
    }

    /**
     * Stays at empty defaults until setParams is called.
     */
    private var params: OrderConditionsInputCellParams = OrderConditionsInputCellParams()

    fun setParams(params: OrderConditionsInputCellParams) {
        this.params = params
        val hasRules = hasOrderRules()

        priceEditor.isVisible = hasRules
        editText.isVisible = !hasRules

        // With rules, the EditText is hidden and its watcher is detached, so only spinner
        // selections write valueString from here on.
        if (hasRules) {
            editText.removeTextChangedListener(textWatcher)
            val rules = params.orderRulesResponse ?: return
            // The also block is part of the elvis right side, so it runs only when the value does
            // not parse. For example, "" becomes 0.0, valueString is rewritten to "0.0" and the
            // listener is notified at once.
            val priceDouble = params.valueString.toDoubleOrNull() ?: 0.0.also {
                params.valueString = it.toString()
                paramsListener?.onParamsChanged(params)
            }

            // The rule id found for the price is what the spinner is told to select below.
            val priceRuleId = rules.priceRules.toPrice(priceDouble)

            // The adapter is seeded with the price rounded by OrderUtils against the same rules.
            priceEditor.setAdapter(
                PriceEditorAdapter(
                    context,
                    rules.priceRules,
                    OrderUtils.getRoundedValue(priceDouble, rules)
                )
            )

            priceEditor.setSelection(priceRuleId.toString())
            priceEditor.setOnItemSelectedListener(this@OrderConditionsInputCell)
        } else {
            // Detaching the spinner callback stops the hidden editor from writing into params.
            priceEditor.setOnItemSelectedListener(null)
            inputLayout.placeholderText = params.placeHolderText
            // Old filters and the watcher are removed before the text is set. This way the new
            // value is not cut down by the previous filters and is not reported back as if the
            // user had typed it.
            editText.filters = emptyArray()
            editText.removeTextChangedListener(textWatcher)
            editText.setTextKeepState(params.valueString)

            // The new filters are installed after the text is set, so they act on later input. The
            // watcher is re-added last, so only user edits trigger it.
            val filters = params.inputFilters?.toTypedArray() ?: emptyArray()
            editText.filters = filters
            editText.inputType = params.inputType
            editText.addTextChangedListener(textWatcher)
        }
        // Both modes refresh the unit label and the error/normal background.
        unitView.text = params.unitString
        updateBackground()
    }


    init {
        // The layout is inflated into this view before the findViewById calls, because those views
        // exist only after inflation.
        inflate(context, LayoutIds.orderConditionsInputCell, this)

        editText = findViewById(ViewIds.inputEditText)
        // On losing focus, the keyboard is hidden unless focus moved to another EditText, so
        // moving between fields keeps the keyboard open.
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val topActivity = AppFacade.getTopActivity()
                if (topActivity?.currentFocus !is EditText) {
                    BaseUIUtil.hideKeyboard(AppFacade.getTopActivity())
                }
            }
        }
        // Done clears focus, which runs the focus listener above. Returning false lets the default
        // Done handling continue.
        editText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> editText.clearFocus()
            }
            false
        }
        inputLayout = findViewById(ViewIds.inputLayout)

        unitView = findViewById(ViewIds.unitText)
        priceEditor = findViewById(ViewIds.priceEditor)
    }

    override fun onItemSelected(
        editor: TwsSpinnerEditor<out TwsSpinnerEditor.SpinnerAdapter2>,
        position: Int
    ) {
        // The selected item's string form becomes the value; no selection gives "".
        val selectedItem = editor.getSelectedItem(false)
        val string = selectedItem?.toString() ?: ""
        params.valueString = string
        paramsListener?.onParamsChanged(params)
    }

    /**
     * The background drawable follows isError and is reloaded on every call.
     */
    private fun updateBackground() {
        val drawable =
            AppCompatResources.getDrawable(
                context,
                if (params.isError) ResourceIds.inputCellErrorBackground else ResourceIds.inputCellBackground
            )
        setBackground(drawable)
    }

    private fun hasOrderRules(): Boolean = params.orderRulesResponse != null

    /**
     * Passing null detaches the listener.
     */
    fun setOnParamsChangedListener(listener: ParamsListener?) {
        this.paramsListener = listener
    }

    /**
     * Changes only the label, not params.unitString, so the next setParams puts the params' unit
     * back.
     */
    fun setUnitText(text: String?) {
        this.unitView.text = text
    }
}
