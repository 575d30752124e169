/*
 * Bottom sheet that tells the user the account is not supported and offers a button to open the
 * parent product. showDialog passes the title and message through fragment arguments, and the text
 * getters read them back. createContentView must run before onViewCreated, because it stores the
 * inflated root that onViewCreated searches for the button. The button's visibility and label come
 * from static helpers on the base class.
 */
package atws.activity.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.impact.app.unsupported.ImpactBaseUnsupportedBottomSheetDialog
import atws.shared.ui.TwsBottomSheetDialogFragment

class UnsupportedAccountBottomSheetDialog : ImpactBaseUnsupportedBottomSheetDialog() {
    /**
     * Set only in createContentView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var m_content: View
    private lateinit var m_openIBKRMobileButton: Button

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button is looked up in the stored content root, not in the view argument.
        m_openIBKRMobileButton = m_content.findViewById(R.id.ua_open_ibkr_mobile)
        m_openIBKRMobileButton.text = ImpactBaseUnsupportedBottomSheetDialog.getOpenParentProductLabel()
        m_openIBKRMobileButton.visibility = if (ImpactBaseUnsupportedBottomSheetDialog.shouldShowOpenAtwsButton()) View.VISIBLE else View.GONE
        // Opens the target with the host activity, then dismisses the sheet.
        m_openIBKRMobileButton.setOnClickListener {
            openAtwsOrGooglePlay(activity)
            dismiss()
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        m_content = inflater.inflate(getLayoutId(), container, false)
        return m_content
    }

    override fun getLayoutId(): Int {
        return R.layout.impact_unsupported_account_dialog
    }

    /**
     * No subtitle is shown for this dialog.
     */
    override fun getSubTitle(): String? {
        return null
    }

    override fun getTitleText(): String? {
        return arguments?.getString(TITLE)
    }

    override fun getMessageText(): String? {
        return arguments?.getString(MESSAGE)
    }

    override fun getSubscriptionName() = "UnsupportedAccountBottomSheetDialog"

    companion object {
        private const val TAG = "ImpactUnsupportedAccount"
        /**
         * Argument keys are prefixed with the tag, for example "ImpactUnsupportedAccount.Title".
         */
        private const val TITLE = TAG + ".Title"
        private const val MESSAGE = TAG + ".Message"

        @JvmStatic
        fun showDialog(manager: FragmentManager, title: String?, message: String?): TwsBottomSheetDialogFragment {
            // If a fragment with this tag is already present, it is returned as is, and the new
            // title and message are ignored. The cast below throws if a different fragment type
            // holds the same tag.
            var dialog = manager.findFragmentByTag(TAG)
            if (dialog == null) {
                dialog = UnsupportedAccountBottomSheetDialog()
                val args = Bundle()
                args.putString(TITLE, title)
                args.putString(MESSAGE, message)
                dialog.arguments = args
                dialog.show(manager, TAG)
            }
            return dialog as TwsBottomSheetDialogFragment
        }
    }
}
