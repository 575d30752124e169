/*
 * Holds the settings for a text input field and builds two presets. One is a search field that
 * shows the keyboard and clears focus on the search action. The other is a watchlist-name field
 * that autofocuses, selects its text on focus and caps its length. Both editor-action listeners
 * return false, so they never consume the IME event themselves.
 */
package textinput

import android.app.Activity
import android.text.InputFilter
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.quotes2.ThrottledToast
import resources.AndroidResources
import app.resources.ColorIds
import app.resources.ResourceIds
import app.resources.StringIds
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr
import atws.shared.util.BaseUIUtil
import utils.OrderUiUtils

/**
 * Fields a preset leaves out keep their defaults; imeAction has no default and must always be
 * given.
 */
class TextInputConfig(
    val hint: String,
    val autoFocus: Boolean = false,
    val imeAction: Int,
    val editorActionListener: TextView.OnEditorActionListener? = null,
    val onTextChanged: ((String) -> Unit)? = null,
    val action: ImeActionConfig? = null,
    val labelRes: Int? = null,
    val selectOnFocus: Boolean = false,
    val showKeyboard: Boolean = false,
    val filters: List<InputFilter>? = null
) {

    class ImeActionConfig(
        val actionId: Int,
        val callback: () -> Unit
    )

    companion object {

        fun createHintInput(
            activity: Activity,
            hint: String,
            onTextChanged: (String) -> Unit
        ) = TextInputConfig(
            hint = hint,
            imeAction = EditorInfo.IME_ACTION_SEARCH,
            editorActionListener = TextView.OnEditorActionListener { _, actionId, _ ->
                hideKeyboardOnSearch(activity, actionId)
                false
            },
            onTextChanged = onTextChanged,
            action = ImeActionConfig(ResourceIds.searchAction) {
                hideKeyboard(activity)
            },
            showKeyboard = true
        )

        fun createLimitedInput(activity: Activity, hideKeyBoardAndClearFocus: () -> Unit, function: ((String) -> Unit)? = null): TextInputConfig {
            return TextInputConfig(
                hint = AndroidResources.getString(StringIds.watchlistNameHint),
                autoFocus = true,
                imeAction = EditorInfo.IME_ACTION_DONE,
                editorActionListener = TextView.OnEditorActionListener { _, actionId, _ -> onDoneAction(hideKeyBoardAndClearFocus, actionId) },
                onTextChanged = function,
                labelRes = BaseUIUtil.getColorFromAttr(activity, ColorIds.nameLabel),
                selectOnFocus = true,
                showKeyboard = false,
                filters = listOf(
                    ThrottledToast.create(activity),
                    InputFilter.LengthFilter(WatchlistToCcpStorageMgr.maxNameSymbols)
                )
            )
        }

        private fun hideKeyboardOnSearch(activity: Activity, actionId: Int): Boolean {
            // Only the search action clears focus; any other action id returns false with no
            // effect.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                OrderUiUtils.clearFocusOf(activity)
            }
            return false
        }

        private fun hideKeyboard(activity: Activity) {
            OrderUiUtils.clearFocusOf(activity)
        }

        private fun onDoneAction(hideKeyboardAndClearFocus: () -> Unit, actionId: Int): Boolean {
            // Only the done action runs the caller's hide-and-clear-focus callback; for example, a
            // search action id here does nothing.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboardAndClearFocus()
            }
            return false
        }
    }
}
