/*
 * Opens an AccountChooserDialog placed over a target view and passes the chosen account to
 * registered AccountFilter listeners. The setters only store options. show15 packs them into a
 * Bundle via saveState and hands that, with the callbacks object, to a new dialog, so options
 * changed while a dialog is open don't reach it. The callbacks also filter the account list by
 * selectedIds. The companion's switchAccount changes the application account through Control when
 * the allocation holder allows it.
 */
package atws.shared.ui.component

import account.Account
import account.AccountFilter
import account.AllocationDataHolder
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import app.resources.StringIds
import atws.shared.account.AccountChooserCallback
import atws.shared.account.AccountChooserDialog
import atws.shared.account.ExpandableAllocationDisplayMode
import control.Control
import utils.CommonUtils2

open class AllocationSelectorController(private val m_targetView: View) {

    private val listeners = ArrayList<AccountFilter>()
    private var autoSelect = true
    private var displayMode: ExpandableAllocationDisplayMode = ExpandableAllocationDisplayMode.PRIMARY_CHOOSER
    private var expandedOnOpen: Boolean = true
    private var rowHeight: Long = 65
    private var dialog: AccountChooserDialog? = null
    private var collapsed = false
    private var selectedAccount: Account? = null
    private var allowAllAccounts = true
    /**
     * The list is rebuilt from AllocationDataHolder on every read, using the current row height,
     * and subclasses may override it.
     */
    open val accounts: List<Account>
        get() = AllocationDataHolder.generateAccountList(getRowHeight())

    private val selectedIds: MutableList<String> = ArrayList(1)

    private val callbacks = object : AccountChooserCallback {
        override fun getAccountIds(): List<String> {
            val accountIds = mutableListOf<String>()
            accounts.forEach { account ->
                account.accountOrAllocId().run {
                    // An empty selectedIds list means no filtering, so every account id is
                    // returned. Otherwise only ids found in selectedIds are kept, in the order of
                    // accounts.
                    if (CommonUtils2.isNullOrEmpty(selectedIds) || selectedIds.contains(this)) {
                        accountIds.add(this)
                    }
                }
            }
            return accountIds
        }

        override fun onClose() { }

        override fun onAccountSelected(account: Account?) {
            // Listeners are notified before selectedAccount changes, so during their callback
            // getSelectedAccount still returns the previous account.
            listeners.forEach { it.accountSelected(account) }
            setSelectedAccount(account)
        }
    }

    fun addListener(listener: AccountFilter?) {
        listener?.let { listeners.add(it) }
    }

    fun removeListener(listener: AccountFilter?) {
        listener?.let { listeners.remove(it) }
    }

    fun setDisplayMode(mode: ExpandableAllocationDisplayMode) { displayMode = mode }

    fun setSelectedIds(ids: List<String>) {
        selectedIds.clear()
        selectedIds.addAll(ids)
    }

    fun setAutoSelect(value: Boolean) { autoSelect = value }

    fun isAutoSelect(): Boolean = autoSelect

    fun selectAccount(account: Account?) {
        callbacks.onAccountSelected(account)
    }

    open fun saveState(): Bundle {
        val state = Bundle()
        state.putBoolean(AccountChooserDialog.ALLOW_ALL_ACCOUNTS_KEY, allowAllAccounts)
        state.putBoolean(AccountChooserDialog.AUTO_SELECT_KEY, autoSelect)
        state.putString("expandable_allocation_display_mode", displayMode.name)
        // The selected account is written only when one exists; otherwise its key is absent from
        // the bundle.
        selectedAccount?.let{ state.putString(AccountChooserDialog.SELECTED_ACCOUNT_KEY, it.accountOrAllocId()) }
        state.putBoolean(AccountChooserDialog.EXPANDED_ON_OPEN_KEY, expandedOnOpen)
        state.putBoolean(AccountChooserDialog.COLLAPSED_KEY, collapsed)
        return state
    }

    fun dismissDialog() {
        dialog?.dismiss()
    }

    fun setExpandedOnOpen(value: Boolean) {
        expandedOnOpen = value
    }

    fun isExpandedOnOpen(): Boolean = expandedOnOpen

    fun getSelectedAccount(): Account? = selectedAccount

    fun setSelectedAccount(account: Account?) {
        selectedAccount = account
    }

    fun setAllowAllAccounts(value: Boolean) {
        allowAllAccounts = value
    }

    fun isAllowAllAccounts(): Boolean = allowAllAccounts

    fun setCollapsed(value: Boolean) {
        collapsed = value
    }

    fun getRowHeight(): Long = rowHeight

    fun setRowHeight(value: Long) {
        rowHeight = value
    }

    fun show() = show15()

    open fun show15() {
        // Only one dialog is open at a time, so this call does nothing while one is showing. The
        // dismiss listener clears the field so the next call can open a new dialog.
        if (this.dialog != null) return

        AccountChooserDialog(m_targetView.context, saveState(), callbacks).run {
            dialog = this
            this.show()
            this.setOnDismissListener { dialog = null }
            val position = IntArray(2)
            m_targetView.getLocationOnScreen(position)
            val window = window!!
            val parentLayout = window.attributes
            val customLayoutParams = WindowManager.LayoutParams()
            customLayoutParams.copyFrom(parentLayout)
            // Example: if the target's top is at screen y 500 and the target is 65 px tall, the
            // dialog window's y becomes 435, with TOP gravity.
            customLayoutParams.y = position[1] - m_targetView.height
            customLayoutParams.gravity = Gravity.TOP
            window.attributes = customLayoutParams
        }
    }

    companion object {
        @JvmStatic
        fun switchAccount(
            selected: Account,
            updateScreens: Boolean,
            context: Context?
        ) {
            val control = Control.instance()
            val holder = Control.instance().allocatDataHolder()
            if (holder.isAllowed(selected)) {
                control.changeAccount(selected, updateScreens)
                if (context != null) {
                    Toast.makeText(
                        context,
                        StringIds.accountSwitched,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                // A disallowed account is only logged, with no account change and no toast.
                CommonUtils2.logError("Ignored to switch application to allocation $selected since " +
                        "${selected.allocationMethod() ?: "none"} isn't allowed")
            }
        }
    }
}
