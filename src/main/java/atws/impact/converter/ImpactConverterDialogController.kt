/*
 * Creates one ImpactConverterBottomSheet for each toolbar the Host supplies, then refreshes or
 * removes them. Each public method returns early when allocation was disabled at construction.
 * Call updateFreshStart with the saved state before attachDialogs; onPause and onDestroy
 * unregister and drop all sheets.
 */
package atws.impact.converter

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment.DialogData
import atws.shared.ui.TwsToolbar
import control.Control

class ImpactConverterDialogController(private val host: Host) {

    /**
     * Read once, so later changes to the allocation setting do not affect this controller.
     */
    private val disabled = Control.getInstance().allocationHolder.isAllocationDisabled
    private val dialogs = ArrayList<ImpactConverterBottomSheet>()
    /**
     * Built once and reused by attachDefaultDialogs, so its preselected account is the one
     * selected at construction.
     */
    private val dialogData: DialogData = ImpactConverterBottomSheet.createDialogData()
    private var freshStart: Boolean = true

    interface Host {
        fun getHostActivity(): FragmentActivity

        fun getToolbars(): List<TwsToolbar>
    }

    fun attachDefaultDialogs() {
        attachDialogs(this.dialogData)
    }

    fun attachDialogs(dialogData: DialogData) {
        if (disabled) return

        // Earlier sheets are dropped without unregisterListener, which only dismissAll calls.
        this.dialogs.clear()
        val activity = this.host.getHostActivity()
        // The chooser opens by itself only on a fresh start with no saved state and when the
        // selected account is an allocation; a null account gives false.
        val enabled = this.freshStart && Control.getInstance().selectedAccount?.isAllocation == true
        val containers = this.host.getToolbars()
        for (container in containers) {
            val dialog = ImpactConverterBottomSheet(activity, container, dialogData, enabled)
            dialog.initialize()
            this.dialogs.add(dialog)
        }
    }

    fun dismissAll() {
        if (disabled) return

        for (dialog in dialogs) {
            dialog.unregisterListener()
        }
        dialogs.clear()
    }

    fun refreshDialogs() {
        if (disabled) return

        for (dialog in dialogs) {
            // Each sheet is marked suppressed before its clickable state is refreshed.
            dialog.suppressed = true
            dialog.refreshClickable()
        }
    }

    fun updateFreshStart(savedInstanceState: Bundle?) {
        if (disabled) return

        this.freshStart = (savedInstanceState == null)
    }

    fun onPause() {
        dismissAll()
    }

    fun onDestroy() {
        dismissAll()
    }
}
