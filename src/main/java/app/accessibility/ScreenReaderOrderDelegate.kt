/*
 * Replaces the host node's text with the readable text of the listed descendants, joined in list
 * order, then runs the inherited logging and paused-data handling.
 */
package app.accessibility

import android.view.View
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.logging.StringUtils
import utils.CommonUtils2

internal open class ScreenReaderOrderDelegate(val idsOrderForScreenReader: List<Number>) :
    PausedMarketDataDelegate() {

    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        val text = StringBuilder()
        for (orderedId in idsOrderForScreenReader) {
            // findViewById may return null for an id not under host; the else branch turns that
            // into an empty entry.
            when (val view = host.findViewById<View>(orderedId.toInt())) {
                is TextView -> {
                    val contentDescription = view.contentDescription
                    if (StringUtils.isNotEmpty(contentDescription)) {
                        text.append(contentDescription)
                    } else {
                        text.append(view.text)
                    }
                }
                else -> {
                    text.append(CommonUtils2.nullToEmpty(view?.contentDescription))
                }
            }
            // A comma follows every entry, the last one included: a TextView reading "Price" and
            // an image described "Up" give "Price,Up,".
            text.append(",")
        }

        info.text = text

        super.onInitializeAccessibilityNodeInfo(host, info)
    }

}
