/*
 * Configures a view that is either a TextInputLayout or a bare EditText from a TextInputConfig.
 * The edit text is resolved once, when the holder is built, and every later call works on that one
 * instance. applyConfig (bind is the same call) can be run again with a new config: it replaces
 * the editor action listener and the text watcher it attached before, so they do not pile up.
 * Hint, enabled state and error go to the layout when there is one, so the layout draws them, and
 * otherwise to the edit text.
 */
package textinput

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Drives a text input: a TextInputLayout (its edit text is added when the layout has none) or a
 * bare EditText, set up from a TextInputConfig.
 */
class TextInputViewHolder(val view: View) {
    private val layout: TextInputLayout? = view as? TextInputLayout

    /**
     * Tried in order: the layout's own edit text, then the view itself as an EditText, then a new
     * TextInputEditText added to the layout. A view that is neither kind makes checkNotNull throw
     * IllegalStateException.
     */
    val editText: EditText = layout?.editText
        ?: (view as? EditText)
        ?: TextInputEditText(checkNotNull(layout) { "Text input view must be a TextInputLayout or an EditText" }.context).also {
            layout.addView(it)
        }

    private var textWatcher: TextWatcher? = null

    fun bind(config: TextInputConfig) = applyConfig(config)

    fun applyConfig(config: TextInputConfig) {
        if (layout != null) {
            layout.hint = config.hint
            // labelRes is passed straight to ColorStateList.valueOf as a colour value for the
            // resting hint; a null labelRes keeps the layout's current colour.
            config.labelRes?.let { layout.defaultHintTextColor = ColorStateList.valueOf(it) }
        } else {
            editText.hint = config.hint
        }
        editText.imeOptions = config.imeAction
        editText.setSelectAllOnFocus(config.selectOnFocus)
        // A non-null list replaces all of the edit text's filters; null leaves the existing
        // filters in place.
        config.filters?.let { editText.filters = it.toTypedArray<InputFilter>() }
        // The config action's callback runs only when its actionId matches. The return value comes
        // from editorActionListener, or is false when there is none, so the event is then treated
        // as not consumed.
        editText.setOnEditorActionListener { v, actionId, event ->
            val action = config.action
            if (action != null && actionId == action.actionId) {
                action.callback()
            }
            config.editorActionListener?.onEditorAction(v, actionId, event) ?: false
        }
        // The watcher from an earlier applyConfig is removed first. When the new config has no
        // onTextChanged, textWatcher becomes null and no watcher is attached.
        textWatcher?.let { editText.removeTextChangedListener(it) }
        textWatcher = config.onTextChanged?.let { onTextChanged ->
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // A null Editable is reported as an empty string.
                    onTextChanged(s?.toString() ?: "")
                }
            }.also { editText.addTextChangedListener(it) }
        }
        // showKeyboard also requests focus, because the keyboard is shown for the focused edit
        // text.
        if (config.autoFocus || config.showKeyboard) {
            editText.requestFocus()
        }
        if (config.showKeyboard) {
            // Posted, so the keyboard request runs on the view's thread after the current work,
            // including the focus request above.
            editText.post {
                val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    fun inputText(): String = editText.text?.toString() ?: ""

    fun setText(text: CharSequence?) {
        editText.setText(text)
        // Puts the cursor after the new text; null text gives position 0.
        editText.setSelection(editText.text?.length ?: 0)
    }

    fun setEnabled(enabled: Boolean) {
        editText.isEnabled = enabled
        layout?.isEnabled = enabled
    }

    fun setError(error: CharSequence?) {
        if (layout != null) {
            layout.error = error
        } else {
            editText.error = error
        }
    }
}
