/*
 * Acts as an input filter that never rejects text but shows a toast when the text meets a
 * criterion, at most once every two seconds. The factory uses a localized "name too long" message
 * and fires once a name is longer than the storage limit.
 */
package app.quotes2

import android.content.Context
import android.widget.Toast
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr
import localization.Localizer
import app.resources.StringIds
import utils.ValidatingInputFilter

class ThrottledToast(private val context: Context, private val toastText: String, private val showToastCriteria: (String) -> Boolean) : ValidatingInputFilter() {
    companion object {

        /**
         * Shared by all instances, so one toast blocks every filter for two seconds; -1 means no
         * toast has been shown yet.
         */
        private var lastToastTime: Long = -1

        @JvmStatic
        fun create(context: Context): ThrottledToast {
            return createToast(context)
        }

        fun createToast(context: Context): ThrottledToast {
            return ThrottledToast(
                context,
                Localizer.getString(StringIds.name_too_long),
                { it -> it.length > WatchlistToCcpStorageMgr.maxNameSymbols })
        }
    }

    override fun isValid(newValueString: String): Boolean {
        if (showToastCriteria(newValueString)) {
            val now = System.currentTimeMillis()
            // Shown when last is 1000 and now is 3000, but skipped when now is 2999.
            if (lastToastTime == -1L || lastToastTime + 2000 <= now) {
                lastToastTime = now
                Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show()
            }
        }
        // Always accepts the input; the toast is only a warning.
        return true
    }
}
