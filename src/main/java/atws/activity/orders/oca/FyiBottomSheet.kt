/*
 * Shows a bottom sheet with a title and an HTML body, both given as string resource ids. show()
 * stores the two ids in the fragment arguments before showing the sheet, and onViewCreated reads
 * them back to fill the inflated layout, so only a sheet created through show() displays any text.
 */
package atws.activity.orders.oca

import resources.StringResources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil

class FyiBottomSheet : TwsBottomSheetDialogFragment() {

    companion object {
        private const val TITLE_RES = "TITLE_RES"
        private const val BODY_RES = "BODY_RES"

        /**
         * The ids go into arguments rather than fields so the FragmentManager keeps them when it
         * recreates the fragment.
         */
        fun show(fm: FragmentManager, @StringRes titleRes: Int, @StringRes bodyRes: Int) {
            FyiBottomSheet().apply {
                arguments = Bundle().apply {
                    putInt(TITLE_RES, titleRes)
                    putInt(BODY_RES, bodyRes)
                }
            }.show(fm, "FyiBottomSheet")
        }
    }

    override fun getSubscriptionName() = "FyiBottomSheet"

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.oca_fyi_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments the views keep their layout defaults. The body string becomes a
        // spannable with links instead of raw HTML.
        val args = arguments ?: return
        view.findViewById<TextView>(R.id.tvTitle).text = StringResources.getString(args.getInt(TITLE_RES))
        view.findViewById<TextView>(R.id.tvBody).text = BaseUIUtil.htmlToLinkedSpannable(getString(args.getInt(BODY_RES)))
    }
}
