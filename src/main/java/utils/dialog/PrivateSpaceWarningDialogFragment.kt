/*
 * Shows a bottom sheet whose text is built by StringResources.getStringWithReplacement from a
 * warning message and the literal text ${mobileTws}; the backslash keeps Kotlin from treating it
 * as a template. showWarning adds at most one instance under a fixed tag. Only a user cancel (back
 * press or outside touch) records the dismissal in ConfigStorage, because dismiss() calls made in
 * code do not reach onCancel.
 */
package utils.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import atws.shared.persistent.ConfigStorage
import atws.shared.ui.TwsBottomSheetDialogFragment
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import resources.StringResources

class PrivateSpaceWarningDialogFragment : TwsBottomSheetDialogFragment() {
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        // Stored persistently. Nothing here reads this flag back.
        ConfigStorage.instance.privateSpaceWarningDismissed = true
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutIds.private_space_warning_dialog, container, false)

        val description = view.requireViewById<TextView>(ViewIds.private_space_warning_text)
        description.text = StringResources.getStringWithReplacement(
            StringIds.private_space_warning_message,
            "\${mobileTws}"
        )
        return view
    }

    override fun getSubscriptionName(): String {
        return "PrivateSpaceWarningDialogFragment"
    }

    companion object {
        @JvmStatic
        fun showWarning(
            fragmentManager: FragmentManager
        ) {
            val tag = "PRIVATE_SPACE_WARNING_DIALOG_FRAGMENT"
            // Reusing the tag check stops repeated calls from stacking several copies of the
            // sheet.
            if (fragmentManager.findFragmentByTag(tag) == null) {
                val fragment = PrivateSpaceWarningDialogFragment()
                fragment.show(fragmentManager, tag)
            }
        }
    }
}
