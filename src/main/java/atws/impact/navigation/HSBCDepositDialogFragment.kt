/*
 * Shows a dismissible dialog whose message is rendered from HTML and can include a "find out more"
 * link. onCreateViewGuarded2 inflates the layout, caches the message view and wires the dismiss
 * button; onViewCreatedGuarded then builds and sets the text, so it relies on the first step
 * having run. show() adds at most one instance per FragmentManager by looking up its fixed tag
 * first.
 */
package atws.impact.navigation

import resources.StringResources
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.shared.activity.launcher.BaseDialogFragment
import atws.shared.ui.component.LinkTextView

class HSBCDepositDialogFragment : BaseDialogFragment() {

    /**
     * Assigned in onCreateViewGuarded2; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var messageTextview: LinkTextView

    /**
     * Base for the link target; when null or empty the link part is left out of the message.
     */
    var linkUrl: String? = null

    override fun onCreateViewGuarded2(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.impact_hsbc_deposit_dialog, container, false)
        messageTextview = view.findViewById(R.id.message_linktextview)
        view.findViewById<Button>(R.id.dismiss_button)?.setOnClickListener { onDismissClicked(it) }
        return view
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // The link target is the base joined to the fragment's tag: with linkUrl "base", a dialog
        // opened through show() links to "base/HSBC_DEPOSIT_DIALOG_FRAGMENT".
        val messageText = StringResources.getFormattedString(
            R.string.HSBC_DEPOSIT_MESSAGE,
            if (linkUrl.isNullOrEmpty()) {
                ""
            } else {
                StringResources.getFormattedString(R.string.FIND_OUT_MORE_LINK,
                    "$linkUrl/${tag}"
                )
            }
        )
        // Compact HTML parsing turns the link markup into a clickable span for the LinkTextView.
        messageTextview.text = Html.fromHtml(messageText, Html.FROM_HTML_MODE_COMPACT)
    }

    private fun onDismissClicked(v: View) {
        // Allowing state loss means dismissing does not throw if the host has already saved its
        // state.
        dismissAllowingStateLoss()
    }

    override fun getLogTag(): String {
        return "HSBC deposit dialog"
    }

    companion object {
        private const val HSBC_DEPOSIT_DIALOG_FRAGMENT = "HSBC_DEPOSIT_DIALOG_FRAGMENT"

        fun show(fragmentManager: FragmentManager) {
            // A repeated call while the dialog is still attached does nothing, so dialogs never
            // stack.
            if (fragmentManager.findFragmentByTag(HSBC_DEPOSIT_DIALOG_FRAGMENT) == null) {
                HSBCDepositDialogFragment().show(fragmentManager, HSBC_DEPOSIT_DIALOG_FRAGMENT)
            }
        }
    }

}
