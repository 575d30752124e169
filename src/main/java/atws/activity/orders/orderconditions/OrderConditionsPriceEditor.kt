package atws.activity.orders.orderconditions

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.nav.AppFacade
import atws.shared.ui.editor.PriceEditorAdapter
import atws.shared.ui.editor.TwsSpinnerEditor
import atws.shared.util.BaseUIUtil

/**
 * Spinner editor used to enter a price for an order condition.
 */
class OrderConditionsPriceEditor(context: Context, attrs: AttributeSet?) : TwsSpinnerEditor<PriceEditorAdapter>(context, attrs) {

    override fun onInitViews(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, root: View?, lv: ListView?) {
        super.onInitViews(context, attrs, defStyleAttr, root, lv)
        editText.setPadding(0, 0, 0, 0)
        // report every text change of the editor as a price change
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(editable: Editable?) {
                applySelection(editText.text.toString(), true, false)
            }
        })
    }

    /**
     * Done clears focus first, so onEditorFocusChange below runs and can hide the keyboard. The
     * action still goes to the base class, and its result is returned.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            editText.clearFocus()
        }
        return super.onEditorAction(v, actionId, event)
    }

    // hides the keyboard when the editor loses focus and no other text field has taken it
    override fun onEditorFocusChange(v: View, hasFocus: Boolean) {
        super.onEditorFocusChange(v, hasFocus)
        if (!hasFocus && AppFacade.getTopActivity()?.currentFocus !is EditText) {
            BaseUIUtil.hideKeyboard(AppFacade.getTopActivity())
        }
    }
}
