/*
 * Shows a Snackbar only when it is not already up and was not dismissed within the last
 * timeoutMillis, keeping that state in the host fragment's arguments under names built from key.
 * showSnackbar_ sets the flag and attaches the callback, the callback clears it and records the
 * dismissal time, and showIfNotDismissed reads both.
 */
package utils

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.resources.StringIds
import app.ui.ResourceHelper
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

class DismissibleSnackbar(
    private val key: String,
    fragment: Fragment,
    contextView: View,
    message: CharSequence,
    durationMillis: Int = 5000,
    private val timeoutMillis: Int = 1000
) {

    /**
     * Returns the fragment's existing arguments, or a new empty bundle that is also set as its
     * arguments, so later writes land on the fragment.
     */
    private fun getOrCreateArguments(fragment: Fragment): Bundle {
        fun createArguments() = bundleOf()

        val cache = fragment.arguments

        var result = cache

        if (cache == null) {
            result = createArguments()
        }

        if (fragment.arguments == null) {
            fragment.arguments = result
        }

        return result!!
    }

    private fun dismissTimeKey() = "DISMISS_TIME_MILLIS_$key"

    private fun dismissedKey() = "DISMISSED_$key"

    private val storage = getOrCreateArguments(fragment)

    private val dismissCallback = object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
            super.onDismissed(transientBottomBar, event)

            val timeMillis = System.currentTimeMillis()
            storage.putLong(dismissTimeKey(), timeMillis)
            storage.putBoolean(dismissedKey(), false)
        }
    }

    /**
     * The LENGTH_INDEFINITE given to make is replaced by setDuration, so durationMillis (5000 by
     * default) sets how long it stays.
     */
    private val snackbar =
        Snackbar.make(contextView, message, Snackbar.LENGTH_INDEFINITE).setDuration(durationMillis)

    init {
        storage.putBoolean(dismissedKey(), false)
    }

    fun showIfNotDismissed() {
        // The flag is true from showSnackbar_ until the dismiss callback resets it, so a visible
        // snackbar is not shown twice.
        if (storage.getBoolean(dismissedKey(), false))
            return

        val timeMillis = storage.getLong(dismissTimeKey(), -1)
        if (timeMillis != -1L) {
            val currentTimeMillis = System.currentTimeMillis()
            // -1 means no dismissal recorded. Example: dismissed at 10000 ms with timeoutMillis
            // 1000, a call at 10500 returns here and one at 11200 shows.
            if (timeMillis + timeoutMillis > currentTimeMillis)
                return
        }

        showSnackbar_()
    }

    fun showSnackbar_() {
        storage.putBoolean(dismissedKey(), true)
        snackbar.show()
        val sb = snackbar
        sb.addCallback(dismissCallback)
        sb.setAction(ResourceHelper.getString(StringIds.dismissActionLabel)) {
            snackbar.dismiss()
        }
        sb.show()
    }
}
