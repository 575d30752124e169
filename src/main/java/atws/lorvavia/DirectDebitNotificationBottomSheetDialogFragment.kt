/*
 * Bottom sheet that shows a direct debit notice whose texts and action come from a
 * DirectDebitNotificationType id stored in its arguments. showNotification builds those arguments
 * and shows the sheet once per tag. createContentView picks a compact or regular layout, and
 * onViewCreated resolves the type, binds the views and wires both buttons, each of which dismisses
 * the sheet. onConfigurationChanged detaches and reattaches the fragment when the compact state
 * flips, so the layout is inflated again.
 */
package atws.lorvavia

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.DirectDebitUtils
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import resources.AndroidResources
import utils.OrderUiUtils

class DirectDebitNotificationBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    private lateinit var label1View: TextView
    private lateinit var label2View: TextView
    private lateinit var label3View: TextView
    private lateinit var dismissButton: Button
    private lateinit var actionButton: Button
    private lateinit var notificationType: DirectDebitNotificationType

    /**
     * Holds the last isCompactLayout result; createContentView sets it again on every inflation.
     */
    private var landscape = true

    /**
     * Recreates the view when the layout mode changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Returns early while the fragment has no context.
        val fragmentContext = context ?: return
        val helper = OrderUiUtils.helper
        helper.isCompactLayout(fragmentContext).let {
            // Acts only on a flip, for example from compact true to false after rotation.
            if (landscape != helper.isCompactLayout(fragmentContext)) {
                landscape = it
                parentFragmentManager.apply {
                    beginTransaction().detach(this@DirectDebitNotificationBottomSheetDialogFragment).commit()
                    // Running the pending detach first destroys the view before attach is queued,
                    // so createContentView runs again and picks the layout for the new mode.
                    executePendingTransactions()
                    beginTransaction().attach(this@DirectDebitNotificationBottomSheetDialogFragment).commit()
                }
            }
        }
    }

    override fun createContentView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val helper = OrderUiUtils.helper
        landscape = helper.isCompactLayout(inflater.context)
        return inflater.inflate(if(landscape) LayoutIds.direct_debit_notification_landscape else LayoutIds.direct_debit_notification, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment must be created with a bundle such as the one showNotification builds, or
        // it throws here.
        val arguments = arguments ?: throw RuntimeException("Arguments must be provided")
        // A missing or unknown id also ends in a RuntimeException.
        notificationType =
            DirectDebitNotificationType.findById(arguments.getString("NOTIFICATION_TYPE_ID"))
                ?: throw RuntimeException("DirectDebitNotificationType id must be provided")

        bindViews(view)

        label1View.text = AndroidResources.getString(notificationType.label1Text())

        label2View.text = AndroidResources.getString(notificationType.label2Text())

        dismissButton.setOnClickListener {
            dismiss()
        }

        actionButton.text = AndroidResources.getString(notificationType.actionButtonText())

        // Only REVIEW_DIRECT_DEBITS opens the direct debit screen, passing transaction data read
        // from the same arguments. The other types just close the sheet.
        actionButton.setOnClickListener {
            when (notificationType) {
                DirectDebitNotificationType.AUTHORIZE_DIRECT_DEBITS -> {
                    // nothing to do
                }
                DirectDebitNotificationType.REVIEW_DIRECT_DEBITS -> {
                    DirectDebitUtils.openDirectDebit(
                        requireActivity(),
                        DirectDebitUtils.getTransactionData(requireArguments())
                    )
                }
                DirectDebitNotificationType.RECOVER_IB_KEY -> {
                    // nothing to do
                }
            }.let { dismiss() }
        }

        label3View.text = AndroidResources.getString(StringIds.direct_debit_notification_footer)
    }

    override fun logTag() = "DirectDebitNotificationBottomSheetDialogFragment"

    private fun bindViews(view: View) {
        label1View = view.requireViewById(ViewIds.label1)
        label2View = view.requireViewById(ViewIds.label2)
        dismissButton = view.requireViewById(ViewIds.dismiss_button)
        actionButton = view.requireViewById(ViewIds.action_button)
        label3View = view.requireViewById(ViewIds.label3)
    }

    companion object {

        @JvmStatic
        fun showNotification(
            fragmentManager: FragmentManager,
            notificationType: DirectDebitNotificationType,
            arguments: Bundle
        ) {
            val tag = "DirectDebitNotificationBottomSheetDialogFragment"
            if (fragmentManager.findFragmentByTag(tag) == null) {
                DirectDebitNotificationBottomSheetDialogFragment().apply {
                    this.arguments = Bundle().apply {
                        putString("NOTIFICATION_TYPE_ID", notificationType.id)
                        // The caller's bundle is added after the type id, so a caller key
                        // "NOTIFICATION_TYPE_ID" would replace it.
                        putAll(arguments)
                    }
                }.show(fragmentManager, tag)
            }
        }
    }
}
