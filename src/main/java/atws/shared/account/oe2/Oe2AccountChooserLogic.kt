/*
 * Drives the content of the account-choice dialog. It reads dialog data from the argument bundle,
 * builds a RecyclerView adapter of account groups, and routes row taps by operation mode. In
 * SELECT_ACCOUNT a tap sets the primary allocation and closes the bottom sheet. In
 * SET_DEFAULT_ACCOUNT a tap only moves the adapter's selection, and chooseAccount then sends it to
 * DefaultAccountManager, whose callback writes the result to the name view. Account updates from
 * Control rebuild the list until pauseUpdates removes the listener. View-dependent fields stay
 * null until onViewCreated runs.
 */
package atws.shared.account.oe2

import account.Account
import account.AccountListener
import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import resources.StringResources
import app.logging.StringUtils
import app.resources.StringIds
import app.resources.ViewIds
import app.sso.SsoAuthenticator
import app.sso.SsoTask
import atws.shared.account.AccountItem
import atws.shared.account.AccountOperationMode
import atws.shared.account.AccountRelatedData
import atws.shared.account.AccountSettings
import atws.shared.account.BalanceCallback
import atws.shared.app.BaseTwsPlatform
import atws.shared.app.DefaultAccountManager
import atws.shared.ui.component.AllocationSelectorController
import atws.shared.ui.component.FormattedTextView
import atws.shared.ui.component.PrivacyDisplayMode
import atws.shared.util.BaseUIUtil
import control.Control
import permissions.PermissionChecker
import ssoserver.SsoAction
import utils.CommonUtils2
import utils.OptionalValue
import utils.StringCallback
import control.AllowedFeatures

/**
 * Content of the dialog with account selection list.
 */
class Oe2AccountChooserLogic(arguments: Bundle) {
    /**
     * Only used here as a source of Context; it is assigned by the caller.
     */
    var rootView: View? = null
    /**
     * Assigned in onViewCreated and null before that, so every use is null-safe and refreshAdapter
     * does nothing until then.
     */
    var adapter: AccountRelatedDataCallbackWrapper? = null
        private set
    /**
     * Set in init from the arguments and replaced in onViewCreated from saved state; holds the
     * primary (selected) and secondary (default) allocations.
     */
    private lateinit var dialogData: Oe2AccountBottomSheetDialogFragment.DialogData
    /**
     * Supplies the account groups for the list and receives onAccountSelected; when it is null,
     * the list is built from null groups.
     */
    var accountGroupProvider: BalanceCallback? = null
    private var accountNameView: FormattedTextView? = null
    private var defaultAccountContainer: ViewGroup? = null
    private var selectAccountContainer: ViewGroup? = null
    private var operationMode: AccountOperationMode = AccountOperationMode.SELECT_ACCOUNT
    /**
     * Set by pauseUpdates and cleared by onViewCreated; refreshAdapter returns early while it is
     * true, which also covers refreshes posted before the listener was removed.
     */
    private var paused: Boolean = false

    /**
     * The same task is handed to the adapter, so the adapter can request this refresh too.
     */
    private val refreshTask = Runnable {
        refreshAdapter(this)
    }

    private val accountUpdateListener = object : AccountListener() {
        override fun onAccountsUpdated() {
            // The refresh is posted through BaseTwsPlatform rather than run on the thread that
            // delivered the update.
            BaseTwsPlatform.post {
                refreshTask.run()
            }
        }
    }

    init {
        // API 33 and later use the typed getParcelable overload, older releases use the untyped
        // one; a missing value throws, so construction fails without dialog data.
        dialogData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable("impact.account.dialog.data", Oe2AccountBottomSheetDialogFragment.DialogData::class.java)
        } else {
            arguments.getParcelable<Oe2AccountBottomSheetDialogFragment.DialogData>("impact.account.dialog.data")
        } ?: throw IllegalArgumentException("Mandatory data missed in arguments: impact.account.dialog.data")
        // Registered here and removed only by pauseUpdates, so an instance that is never paused
        // stays registered with Control.
        Control.getInstance().addAccountListener(accountUpdateListener)
    }

    /**
     * Stores the account as the primary allocation and, only when totals are shown, also switches
     * the allocation selector to it.
     */
    private fun applySelectedAccount(account: Account) {
        dialogData.setPrimaryAllocations(OptionalValue.of(account))

        if (dialogData.isShowTotals) {
            AllocationSelectorController.switchAccount(account, dialogData.isShowPositions, rootView?.context)
        }
    }

    /**
     * Handles taps on list rows according to the current operationMode; modes other than the two
     * checked below ignore taps.
     */
    inner class AccountSelectionListener : AccountRelatedData.Listener {

        override fun onAccountClicked(item: AccountItem?) {
            val changed: Account? = item?.account

            if (operationMode == AccountOperationMode.SET_DEFAULT_ACCOUNT) {
                // Choosing the already selected account clears it
                val nullUnchangedAccount = if (StringUtils.areEqualSafe(adapter?.selectedAccount, changed)) null else changed
                // In compact mode the change needs confirmation, and confirming also leaves
                // compact mode; Cancel leaves both the display and the selection unchanged.
                if (dialogData.isCompact) {
                    AlertDialog.Builder(rootView?.context)
                        .setTitle(StringIds.setDefaultAccountTitle)
                        .setMessage(StringIds.setDefaultAccountMessage)
                        .setPositiveButton(StringIds.setDefaultAccountConfirm) { _, _ ->
                            displayAccount(nullUnchangedAccount)
                            dialogData.setCompact(false)
                        }
                        .setNegativeButton(StringIds.cancel) { _, _ -> } // no action
                        .create().show()
                } else {
                    displayAccount(nullUnchangedAccount)
                }
            } else if (operationMode == AccountOperationMode.SELECT_ACCOUNT) {
                val currentAccount = dialogData.getPrimaryAllocations().orElse(null)

                changed?.let {
                    // Tapping the current primary account again changes nothing unless the dialog
                    // has a header, in which case it is re-applied and reported. For example, with
                    // current account A and no header, tapping A applies nothing, but the sheet is
                    // still dismissed below.
                    if (!StringUtils.areEqualSafe(currentAccount, it) || dialogData.hasHeader) {
                        applySelectedAccount(it)
                        accountGroupProvider?.onAccountSelected(it)
                        adapter?.refresh()
                    }
                }

                // In this mode the sheet is dismissed after any tap, including a null item; it is
                // found by its fragment tag.
                val activity: FragmentActivity? = BaseUIUtil.findAppCompatActivity(rootView?.context)
                val dialog: Fragment? = activity?.supportFragmentManager?.findFragmentByTag("AccountBottomSheetDialogFragment")

                if (dialog != null && dialog is Oe2AccountBottomSheetDialogFragment) {
                    // The dismissal waits 300 ms and allows state loss, so it still runs if the
                    // fragment state was already saved.
                    BaseTwsPlatform.postDelayed({
                        dialog.dismissAllowingStateLoss()
                    }, 300L)
                }
            }
        }
    }


    /**
     * Callback to handle result from account selection. Set result to local view.
     */
    private val accountCallback: StringCallback = object : StringCallback {
        // On failure the name view is emptied and the error is logged; the adapter's selection is
        // left unchanged.
        override fun onError2(aError: String?) {
            accountNameView?.text = ""
            CommonUtils2.logError("Oe2AccountChooserLogic.defaultAccountSetCallback.fail: $aError")
        }

        // Expects an OptionalValue<Account>; a null result or an empty value shows the no-default
        // text.
        override fun onResult(aResult: Any?) {
            @Suppress("UNCHECKED_CAST")
            displayAccount((aResult as OptionalValue<Account>?)?.orElse(null))
        }
    }

    /**
     * Shows the account's display name, or the no-default text for null, and syncs the adapter's
     * selection to it. The name is masked only when summaries are hidden and an account exists.
     * For example, with isShowSummary false, account A gives MASK, while null gives NORMAL so the
     * placeholder stays readable.
     */
    private fun displayAccount(account: Account?) {
        accountNameView?.let { view ->
            val displayMode = if (!dialogData.isShowSummary && account != null) PrivacyDisplayMode.MASK else PrivacyDisplayMode.NORMAL
            if (view.mode != displayMode) {
                view.mode = displayMode
            }
            view.text = account?.displayName() ?: StringResources.getString(StringIds.noDefaultAccount)
        }

        adapter?.apply {
            if (!StringUtils.areEqualSafe(selectedAccount, account)) {
                selectedAccount = account
            }
        }
    }

    private fun buildAccountList(): List<*> {
        // Groups are arranged according to the dialog's displayMode.
        return AccountRelatedData.createAccountAllocationGroupList(accountGroupProvider?.accountGroups, dialogData.displayMode)
    }

    fun pauseUpdates() {
        paused = true
        Control.getInstance().removeAccountListener(accountUpdateListener)
    }

    /**
     * Acts only in default-account mode: it commits the adapter's current selection as the default
     * and returns to SELECT_ACCOUNT.
     */
    fun resumeSelection() {
        if (operationMode == AccountOperationMode.SET_DEFAULT_ACCOUNT) {
            chooseAccount(true)
        }
    }

    /**
     * Written under the same key that init and onViewCreated read back.
     */
    fun saveInstanceState(outState: Bundle) {
        outState.run {
            putParcelable("impact.account.dialog.data", dialogData)
        }
    }

    /**
     * Must run before any of the view-dependent features work: it creates the adapter, wires the
     * search view, the help button and the mode containers, and then shows the current default
     * account.
     */
    fun onViewCreated(view: View, savedInstanceState: Bundle?, fragmentManager: FragmentManager) {
        paused = false
        val list = view.findViewById<RecyclerView>(ViewIds.accountList).apply {
            layoutManager = LinearLayoutManager(view.context)
        }
        // The list is built from the dialogData in effect before the saved state below is applied.
        val accountList = buildAccountList()

        // A saved bundle replaces the argument data so that selections survive recreation; it
        // throws if the key is absent.
        savedInstanceState?.let {
            dialogData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("impact.account.dialog.data", Oe2AccountBottomSheetDialogFragment.DialogData::class.java)
            }else {
                it.getParcelable<Oe2AccountBottomSheetDialogFragment.DialogData>("impact.account.dialog.data")
            } ?: throw IllegalArgumentException("Mandatory data missed in arguments: impact.account.dialog.data")
        }

        // The adapter gets the primary and secondary allocations, refreshTask, the groups, and
        // whether summaries are hidden.
        val newAdapter = AccountRelatedDataCallbackWrapper(accountList, dialogData.getPrimaryAllocations().orElse(null), dialogData.secondaryAllocations.orElse(null), refreshTask, accountGroupProvider?.accountGroups, !dialogData.isShowSummary)
        list.adapter = newAdapter
        adapter = newAdapter

        val searchView = view.findViewById<SearchView>(ViewIds.accountSearch)
        searchView.setOnQueryTextListener(AccountSearchListener(newAdapter))
        // The search field is shown only when the adapter holds more accounts than
        // AccountSettings.threshold.
        searchView.setVisibility(if (newAdapter.accountCount() > AccountSettings.threshold) View.VISIBLE else View.GONE)

        newAdapter.setListener(AccountSelectionListener())
        val position = newAdapter.selectedPosition
        // A position of -1 means no row is selected, so no scroll is made.
        if (position > -1) {
            list.scrollToPosition(position)
        }

        view.findViewById<View>(ViewIds.accountHelp).apply {
            // Help is offered only when the dialog data marks it visible, the restricted account
            // gate is off, and PermissionChecker allows it; otherwise the button is hidden.
            if (dialogData.isVisible &&
                !AllowedFeatures.isRestrictedAccountGate() &&
                PermissionChecker.instance.isAllowed) {
                setOnClickListener { showHelpDialog(fragmentManager, this) }
            } else {
                visibility = View.GONE
            }
        }

        // Tapping this container switches the dialog into SET_DEFAULT_ACCOUNT mode.
        selectAccountContainer = view.findViewById<ViewGroup>(ViewIds.selectAccountContainer)?.apply {
            setOnClickListener { onSetDefaultClick(this@Oe2AccountChooserLogic, it) }
        }
        defaultAccountContainer = view.findViewById<ViewGroup>(ViewIds.defaultAccountContainer)

        accountNameView = view.findViewById<FormattedTextView>(ViewIds.defaultAccountName)?.apply {
            if (dialogData.isShowSummary) {
                this.mode = PrivacyDisplayMode.NORMAL
            }
        }

        view.findViewById<View>(ViewIds.applyDefaultAccount)?.apply {
            setOnClickListener { onChooseAccountClick(this@Oe2AccountChooserLogic, it) }
        }

        view.findViewById<View>(ViewIds.clearDefaultAccount)?.apply {
            setOnClickListener { onClearAccountClick(this@Oe2AccountChooserLogic, it) }
        }

        // Runs after both containers are found, so the current mode's visibility can be applied.
        updateVisibility()

        // Update account name
        val account = dialogData.secondaryAllocations.orElse(null)
        // The name view shows the secondary allocation, which is the current default.
        displayAccount(account)
    }

    private fun showHelpDialog(fragmentManager: FragmentManager, anchor: View) {
        AccountHelpTask(fragmentManager, anchor).execute()
    }

    /**
     * Does nothing when the mode is unchanged; otherwise it updates the adapter and the container
     * visibility.
     */
    private fun setOperationMode(mode: AccountOperationMode) {
        if (mode != operationMode) {
            operationMode = mode
            adapter?.setOperationMode(mode)
            updateVisibility()
        }
    }

    private fun updateVisibility() {
        // Both containers are hidden when the dialog is not expanded; otherwise at most one is
        // shown, the one matching the mode.
        selectAccountContainer?.visibility = if (dialogData.isExpanded && operationMode == AccountOperationMode.SELECT_ACCOUNT) View.VISIBLE else View.GONE
        defaultAccountContainer?.visibility = if (dialogData.isExpanded && operationMode == AccountOperationMode.SET_DEFAULT_ACCOUNT) View.VISIBLE else View.GONE
    }

    /**
     * Opens the account-settings page through SSO, using the anchor view's context.
     */
    class AccountHelpTask(manager: FragmentManager, private val view: View) : SsoTask(manager) {
        override fun onExecute() {
            SsoAuthenticator.openSsoByType(view.context, SsoAction.ACCOUNT_SETTINGS)
        }
    }

    /**
     * With apply true it commits the adapter's selection as the default; with false it clears the
     * default. The mode returns to SELECT_ACCOUNT first, even when no adapter exists.
     */
    fun chooseAccount(apply: Boolean) {
        setOperationMode(AccountOperationMode.SELECT_ACCOUNT)

        val currentAdapter = adapter ?: return

        val currentAccount = if (apply) currentAdapter.selectedAccount else null
        // If the target equals the current default, the callback runs directly and no request is
        // sent. For example, clearing while no default exists compares null with null and just
        // shows the no-default text.
        if (StringUtils.areEqualSafe(currentAccount, dialogData.secondaryAllocations.orElse(null))) {
            accountCallback.onResult(OptionalValue.ofNullable(currentAccount))
            return
        }

        val nameView = accountNameView
        if (nameView != null) {
            if (nameView.mode != PrivacyDisplayMode.NORMAL) {
                nameView.mode = PrivacyDisplayMode.NORMAL
            }
            // The updating text stays until accountCallback reports success or failure.
            nameView.setText(StringIds.defaultAccountUpdating)
        }

        // Without a DefaultAccountManager no request is sent, but the secondary allocation below
        // is still updated.
        DefaultAccountManager.getInstance().ifPresent {
            applyAccountSelection(currentAccount, this, it)
        }
        dialogData.setSecondaryAllocations(OptionalValue.ofNullable(currentAccount))
    }

    /**
     * Filters the account list by the search query.
     */
    class AccountSearchListener(private val adapter: AccountRelatedDataCallbackWrapper) : SearchView.OnQueryTextListener {

        /**
         * Returning false leaves submit handling to the SearchView.
         */
        override fun onQueryTextSubmit(query: String?): Boolean = false

        /**
         * Filters on the trimmed query, after StringUtils.notNull; returns true to mark the change
         * as handled.
         */
        override fun onQueryTextChange(newText: String?): Boolean {
            adapter.filter?.apply {
                filter(StringUtils.notNull(newText).trim())
            }
            return true
        }
    }

    companion object {
        /**
         * Replaces the groups and the current account (taken from Control), then redraws every
         * row.
         */
        private fun refreshAdapter(logic: Oe2AccountChooserLogic) {
            if (logic.paused) {
                return // Do not update after updates were paused
            }
            logic.adapter?.apply {
                accountGroups = logic.buildAccountList()
                currentAccount = Control.getInstance().selectedAccount
                notifyDataSetChanged()
            }
        }

        private fun applyAccountSelection(accountToSet: Account?, logic: Oe2AccountChooserLogic, manager: DefaultAccountManager) {
            // The result comes back through accountCallback, which updates the name view.
            manager.setDefaultAccount(OptionalValue.ofNullable(accountToSet), OptionalValue.of(logic.accountCallback))
        }

        private fun onSetDefaultClick(logic: Oe2AccountChooserLogic, view: View) {
            logic.setOperationMode(AccountOperationMode.SET_DEFAULT_ACCOUNT)
        }

        private fun onChooseAccountClick(logic: Oe2AccountChooserLogic, view: View) {
            logic.chooseAccount(true)
        }

        private fun onClearAccountClick(logic: Oe2AccountChooserLogic, view: View) {
            logic.chooseAccount(false)
        }
    }
}
