/*
 * Shows an account section for the given accounts with summary as requested, and totals and
 * positions always on. Listener registration and the section's ability to select both require
 * WebViewFlag.isNotLongDisclosure(accounts) to be true. An update is scheduled on construction in
 * every case.
 */
package atws.shared.account.oe2

import account.Account
import androidx.fragment.app.FragmentActivity
import android.view.View
import atws.shared.web.WebViewFlag

class Oe2AccountController(
    activity: FragmentActivity,
    container: View,
    @JvmField val accounts: List<Account>?,
    showSummary: Boolean
) : Oe2AccountSection(
    activity, container, Oe2AccountBottomSheetDialogFragment.DialogData().setShowSummary(showSummary).setShowTotals(true)
        .setShowPositions(true), null
) {
    override fun initialize() {
        // do nothing
    }

    /**
     * Both the accounts check and the base class's own check must pass.
     */
    override fun canSelect() = WebViewFlag.isNotLongDisclosure(accounts) && super.canSelect()

    /**
     * Runs after the superclass constructor; the update is scheduled whether or not the listener
     * was registered.
     */
    init {
        if (WebViewFlag.isNotLongDisclosure(accounts)) {
            registerListener()
        }
        scheduleUpdate()

    }
}
