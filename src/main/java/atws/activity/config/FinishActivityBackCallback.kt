/*
 * Back-press callback, enabled on creation, that finishes the activity it was given whenever back
 * is pressed.
 */
package atws.activity.config

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity

internal class FinishActivityBackCallback(private val activity: FragmentActivity) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        activity.finish()
    }
}
