/*
 * A bottom sheet showing a title and explanatory text for one screener type. Factory stores the
 * title as a string resource id and the body as an already resolved string, then shows the sheet
 * unless one with the same tag is attached. showStandard and showMultiSort choose the text for
 * each type. onViewCreated reads both values back and fills the two text views.
 */
package atws.activity.screenersv2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import resources.StringResources

class LearnMoreBottomSheet : TwsBottomSheetDialogFragment() {
    class Factory {
        fun show(titleRes: Int, learnMoreContent: String, fragmentManager: FragmentManager) {
            // Only one learn-more sheet can be shown at a time; a call made while one is showing
            // is ignored, even for the other screener type.
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                val sheet = LearnMoreBottomSheet()
                sheet.arguments = Bundle().apply {
                    putInt(TITLE_RES, titleRes)
                    putString(CONTENT, learnMoreContent)
                }
                sheet.show(fragmentManager, TAG)
            }
        }

        fun showStandard(fragmentManager: FragmentManager) {
            show(R.string.STANDARD_SCREENER, StringResources.getString(R.string.STANDARD_SCREENER_LEARN_MORE_2), fragmentManager)
        }

        fun showMultiSort(fragmentManager: FragmentManager) {
            // The escaped dollar sign passes the literal text ${companyName} to
            // getWhiteLabeledString instead of Kotlin string interpolation.
            show(R.string.MULTI_SORT_SCREENER, StringResources.getWhiteLabeledString(R.string.MULTI_SORT_SCREENER_LEARN_MORE_2, "\${companyName}"), fragmentManager)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let { args ->
            val titleResId = args.getInt(TITLE_RES)
            view.requireViewById<TextView>(R.id.tvTitle).text = StringResources.getString(titleResId)
            view.requireViewById<TextView>(R.id.tvContent).text = args.getString(CONTENT)
        }
    }

    override fun createSheetContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.screener_learn_more_bottom_sheet, container, false)
    }

    override fun getSubscriptionName() = "LearnMoreBottomSheet"

    companion object {
        @JvmField
        val FACTORY = Factory()
        private const val TAG = "LearnMoreBottomSheet"
        private const val TITLE_RES = "TITLE_RES"
        private const val CONTENT = "CONTENT"
    }
}
