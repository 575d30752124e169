/*
 * Bottom sheet with two choices, add to watchlist and save screener. It reports the tapped choice
 * back to the parent fragment manager as a fragment result with request key TAG and the choice's
 * integer id. The add-to-watchlist row can be shown greyed and unclickable through a flag passed
 * in the arguments by show.
 */
package atws.activity.screenersv2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil

class ScreenerSaveMenuBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    companion object {
        const val TAG = "ScreenerSaveMenuBottomSheetDialogFragment"

        fun show(fragmentManager: FragmentManager, allowAddToWatchlist: Boolean) {
            // If a fragment with this tag is already in the manager, no second sheet is added.
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                ScreenerSaveMenuBottomSheetDialogFragment().apply {
                    arguments =
                        Bundle().apply { putBoolean("ALLOW_ADD_TO_WATCHLIST", allowAddToWatchlist) }
                }
                    .show(fragmentManager, TAG)
            }
        }
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.screener_save_menu_bottom_sheet, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws when there are no arguments, so the sheet has to be created
        // through show.
        val allowAddToWatchlist = requireArguments().getBoolean("ALLOW_ADD_TO_WATCHLIST")
        // When adding is not allowed, both watchlist texts use the tertiary colour to look
        // disabled.
        val fgColorRes =
            if (allowAddToWatchlist) R.attr.fg_primary else R.attr.fg_tertiary

        val fgColor = BaseUIUtil.getThemeColor(view.context, fgColorRes)
        view.requireViewById<TextView>(R.id.tvAddToWatchlistTitle).setTextColor(fgColor)
        view.requireViewById<TextView>(R.id.tvAddToWatchlistDescription).setTextColor(fgColor)

        view.requireViewById<ViewGroup>(R.id.addToWatchlistContainer).run {
            setOnClickListener {
                // The sheet is dismissed first, and the result then goes to whichever listener the
                // parent registered for TAG. That listener can decode the id with
                // ScreenerSaveMenuItem.fromId.
                dismiss()
                parentFragmentManager.setFragmentResult(
                    TAG,
                    bundleOf(
                        "SCREENER_SAVE_MENU_ITEM_ID" to ScreenerSaveMenuItem.ADD_TO_WATCHLIST.id
                    )
                )
            }
            // This must come after setOnClickListener, which makes the view clickable again. If
            // the order were swapped, the disabled row would still respond to taps.
            isClickable = allowAddToWatchlist
        }
        view.requireViewById<View>(R.id.saveScreenerContainer).setOnClickListener {
            dismiss()
            parentFragmentManager.setFragmentResult(
                TAG,
                bundleOf(
                    "SCREENER_SAVE_MENU_ITEM_ID" to ScreenerSaveMenuItem.SAVE_SCREENER.id
                )
            )
        }
    }

    override fun getSubscriptionName(): String = TAG
}
