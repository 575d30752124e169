/*
 * Shows the currently selected account inside a container view and opens the account-chooser
 * bottom sheet when it is tapped. On construction, a listener is registered with Control that
 * schedules updateView on the UI thread whenever accounts change or an account is selected.
 * updateView finds and caches the chooser and name views, shows the chooser only when selection is
 * allowed, and writes the account name. The listener stays until release is called.
 * applyFormatting is shared formatting that can mask the account code and set privacy modes.
 */
package atws.shared.account.oe2

import account.Account
import account.AccountListener
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import resources.StringResources
import app.resources.StringIds
import app.resources.ViewIds
import app.logging.StringUtils
import atws.shared.account.BalanceCallback
import atws.shared.app.BaseClient
import atws.shared.ui.component.PrivacyDisplayMode
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.util.BaseUIUtil
import control.AllowedFeatures
import control.AppType
import control.Control
import utils.OptionalValue

/**
 * Section of account selection.
 */
open class Oe2AccountSection(private val m_activity: FragmentActivity,
                      private val m_container: View,
                      private val dialogData: Oe2AccountBottomSheetDialogFragment.DialogData?,
                      private val accountGroupProvider: BalanceCallback?) {
    /**
     * Found on the first updateView and then reused.
     */
    private var primaryTextView: TextView? = null
    private var clickableView: View? = null

    private val accountListener = object : AccountListener() {
        override fun onAccountsUpdated() {
            scheduleUpdate()
        }

        override fun accountSelected(anAccount: Account) {
            scheduleUpdate()
        }
    }

    private val clickListener = View.OnClickListener { view -> onClick(this, view) }

    /**
     * When true, canSelect is false, so the chooser is hidden on the next update or
     * refreshClickable.
     */
    var suppressed: Boolean = false

    constructor(activity: FragmentActivity, container: View) : this(activity, container, null, null)

    init {
        // initialize is open and runs from this constructor, so an override runs before a
        // subclass's own properties are initialized.
        initialize()
    }

    open fun initialize() {
        registerListener()
        scheduleUpdate()
    }

    /**
     * Selection is blocked while the allocation holder is locked or the section is suppressed.
     */
    open fun canSelect(): Boolean = !Control.getInstance().allocationHolder.isLocked() && !suppressed

    /**
     * Display of Oe2 account chooser dialog
     */
    fun showChooser() {
        if (!m_activity.isFinishing) {
            // Without dialog data no chooser can be built, so an open chooser sheet is dismissed
            // instead.
            if (dialogData == null) {
                val manager: FragmentManager = m_activity.supportFragmentManager
                Oe2AccountBottomSheetDialogFragment.dismiss(manager, false)
                return
            }

            // The sheet opens with the selected account as the primary allocation; when none is
            // selected, the earlier primary stays.
            getCurrentAccount()?.let {
                dialogData.setPrimaryAllocations(OptionalValue.of(it))
            }

            val manager: FragmentManager = m_activity.supportFragmentManager
            Oe2AccountBottomSheetDialogFragment.showWithBuilder(manager, dialogData, accountGroupProvider)
        }
    }

    open fun getCurrentAccount(): Account? = Control.getInstance().selectedAccount

    fun registerListener() = Control.getInstance().addAccountListener(accountListener)

    fun unregisterListener() = Control.getInstance().removeAccountListener(accountListener)

    /** The section stops following account changes. */
    fun release() = unregisterListener()

    /**
     * Always switches to the UI thread, since account callbacks may arrive on other threads.
     */
    open fun scheduleUpdate() = m_activity.runOnUiThread { updateView(this) }

    fun refreshClickable() {
        BaseUIUtil.setVisibleOrGone(clickableView, canSelect())
    }

    companion object {
        private fun onClick(section: Oe2AccountSection, view: View) {
            section.showChooser()
        }

        private fun updateView(section: Oe2AccountSection) {
            if (!section.m_activity.isFinishing) {
                section.clickableView = section.clickableView ?: section.m_container.findViewById(ViewIds.accountChooser)
                section.primaryTextView = section.primaryTextView ?: section.m_container.findViewById(ViewIds.accountName)

                if (section.dialogData != null) {
                    if (section.dialogData.isShowSummary) {
                        (section.primaryTextView as? PrivacyModeTextView)?.apply {
                            mode = PrivacyDisplayMode.NORMAL
                        }
                    }
                }

                val canSelect: Boolean = section.canSelect()
                BaseUIUtil.setVisibleOrGone(section.clickableView, canSelect)
                // Only the name view is passed, as secondaryText, so it receives the display name
                // rather than the account code.
                applyFormatting(null, section.primaryTextView, section.getCurrentAccount(),
                    section.dialogData?.isShowSummary)
                // The click listener is removed when selection is not allowed, matching the hidden
                // view.
                section.clickableView?.setOnClickListener(if (canSelect) section.clickListener else null)
            }
        }

        fun formatAccount(primaryText: TextView?, secondaryText: TextView?, account: Account?, showSummary: Boolean?) {
            applyFormatting(primaryText, secondaryText, account, showSummary)
        }

        /**
         * Shows the account code in [primaryText] and the display name in [secondaryText].
         */
        fun applyFormatting(primaryText: TextView?, secondaryText: TextView?, account: Account?, showSummary: Boolean? = null,
                              withComplexStudyPrefix: Boolean = false) {
               if (account != null) {
                val name = account.displayName()
                var displayCode = account.accountCode()
                // The code is replaced by the hidden-code text when it equals the name ignoring
                // case, when the account is hidden, or when the restricted gate applies; for
                // example, name "ab" and code "AB" are masked.
                val showMask = StringUtils.isSameIgnoreCase(name, displayCode) || account.isHidden || AllowedFeatures.isRestrictedAccountGate()
                if (showMask) {
                    displayCode = StringResources.getString(StringIds.hiddenAccountCode)
                }

                // The suffix is added only when requested and when complex studies are enabled;
                // the impact app type uses its own suffix.
                primaryText?.text = if (withComplexStudyPrefix && BaseClient.getInstance().complexStudiesEnabled) {
                    displayCode + " - " + StringResources.getString(
                        if (AppType.impact()) StringIds.complexStudiesSuffixImpact else StringIds.complexStudiesSuffix
                    )
                } else {
                    displayCode
                }

                if (primaryText is PrivacyModeTextView) {
                    // A showSummary of true forces the private mode; false or null follows the
                    // account's own settings.
                    if (showSummary == true) {
                        PrivacyModeTextView.forcePrivate(primaryText)
                    } else {
                        PrivacyModeTextView.updateFromAccount(primaryText, account)
                    }
                }

                secondaryText?.text = name

                if (secondaryText is PrivacyModeTextView) {
                    if (showSummary == true) {
                        PrivacyModeTextView.forcePrivate(secondaryText)
                    } else {
                        PrivacyModeTextView.updateFromAccountState(secondaryText, account)
                    }
                }
                return
            }

            // A null account clears only the secondary text; the primary text keeps its previous
            // value.
            secondaryText?.text = null
        }
    }
}
