package atws.shared.ui

import text.TextChecks
import android.view.View
import android.widget.TextView

/**
 * Helper class to optionally display the text in the view.
 *
 * When the text is null, empty or "0", the TextView is set to gone so no extra space is displayed.
 * Otherwise the TextView is shown again with the given text.
 */

class OptionalTextBinder(private val textView: TextView) {
    fun setTextOrHide(value: CharSequence?) {
        // The "0" check uses String.equals, so only a plain String "0" is hidden. A spanned "0" is
        // still shown.
        if (TextChecks.isNullOrEmpty(value) || "0" == value) {
            textView.visibility = View.GONE
            // The text is cleared so a hidden view does not keep a stale value.
            textView.text = null
        } else {
            textView.visibility = View.VISIBLE
            textView.text = value
        }
    }
}
