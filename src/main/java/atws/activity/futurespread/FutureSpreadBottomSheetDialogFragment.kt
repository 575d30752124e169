/*
 * Shows a small bottom sheet for a future spread with a formatted title and two actions. The left
 * action opens contract details, and the right action adds the spread quote to watchlists.
 * newInstance packs a contract parcel and a title string into the arguments. onViewCreated reads
 * them back, wires both actions to dismiss the sheet afterwards, and reconfigures the dialog
 * window so it sits at the bottom without dimming or blocking the screen behind it.
 * formatContractDate builds the title from the spread name or, if there is none, from both leg
 * dates and descriptions.
 */
package atws.activity.futurespread

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import atws.app.R
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import atws.shared.util.ThemeUtils
import spreadui.FutureContract
import app.locale.LanguageManager
import app.nav.AppFacade
import app.quote.QuotePersistentItem
import app.contract.selection.ContractSelectedParcelable
import app.logging.StringUtils
import java.text.SimpleDateFormat

class FutureSpreadBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val contentView = inflater.inflate(R.layout.futures_spread_submit_dlg, container, false)
        // Kept because onViewCreated looks up its views through contentView rather than the view
        // parameter.
        this.contentView = contentView
        return contentView
    }

    override fun getTheme(): Int {
        return if (ThemeUtils.isDarkTheme(requireContext())) {
            R.style.TwsBottomSheetDialogTheme_Dark
        } else {
            R.style.TwsBottomSheetDialogTheme_Light
        }
    }

    /**
     * Must be assigned by createContentView before onViewCreated reads it, or access throws.
     */
    lateinit var contentView: View

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Same key that newInstance writes; the !! throws if the fragment was built without
        // newInstance.
        contract = requireArguments().getParcelable("atws.contractdetails.data")!!
        // Defaults to "" so the title is empty instead of null when the date is missing.
        contractDate = requireArguments().getString(ARG_CONTRACT_DATE, "")
        val textView = contentView.findViewById<TextView>(R.id.title)
        textView.text = BaseUIUtil.wrapWithBidi(contractDate)

        contentView.findViewById<View>(R.id.left_side_container).setOnClickListener {
            startContractDetails(contract)
            dismiss()
        }

        contentView.findViewById<View>(R.id.right_side_container).setOnClickListener {
            // The deprecated fragmentManager may be null when detached; then nothing is shown, but
            // the sheet is still dismissed.
            fragmentManager?.let {
                AddToWatchlistsBottomSheetDialogFragment.showQuotesFull(
                    listOf(contract.quoteItem),
                    it
                )
            }
            dismiss()
        }

        // The window may be null before the dialog exists, and then this step is skipped.
        dialog?.window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Touches outside the sheet go to the windows behind it instead of being consumed, so
            // the screen underneath stays usable.
            setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            )
            // Together with bottom gravity and full width, this leaves the sheet as an undimmed
            // strip along the bottom edge.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes.gravity = Gravity.BOTTOM
        }
    }

    private lateinit var contract: ContractSelectedParcelable

    private lateinit var contractDate: String

    /**
     * Forwards the parcel under the same key this sheet reads it from, with a flag to open the
     * activity as transparent. When the fragment is detached, it only logs.
     */
    fun startContractDetails(contractSelected: ContractSelectedParcelable) {
        val activity = this.activity
        if (activity != null) {
            val intent = Intent(activity, AppFacade.getInstance().contractDetailsActivityClass)
            intent.putExtra("atws.contractdetails.data", contractSelected)
            intent.putExtra("atws.activity.transparent", true)
            startActivity(intent)
        } else {
            logger.err("Activity is null for FutureSpreadFragment")
        }
    }

    companion object {

        private const val ARG_CONTRACT_DATE = "atws.activity.futures.contract_date"

        @JvmStatic
        fun newInstance(
            contract: FutureContract,
            fakeSpreadItem: QuotePersistentItem?
        ): FutureSpreadBottomSheetDialogFragment {
            // Only the quote item is required; contract is used solely to build the title string.
            if (fakeSpreadItem == null) {
                throw IllegalArgumentException("Missed required contractDetails argument for FutureSpreadBottomSheetDialogFragment")
            }
            return FutureSpreadBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("atws.contractdetails.data",
                        ContractSelectedParcelable(fakeSpreadItem)
                    )
                    putString(ARG_CONTRACT_DATE, formatContractDate(contract))
                }
            }
        }

        fun formatContractDate(fc: FutureContract): String {
            // A non-null spread name is used as-is. Otherwise the title is built from the leg
            // dates and descriptions.
            if (StringUtils.isNull(fc.spreadName)) {
                val hf = SimpleDateFormat("MMM dd yyyy", LanguageManager.getAppLocale())
                // Each description is cut to its first three characters, for example "ABCDEF"
                // becomes "ABC". A null description becomes "".
                val desc1: String = if (StringUtils.isNull(fc.lDesc())) "" else fc.lDesc().substring(0, 3)
                val desc2: String = if (StringUtils.isNull(fc.rDesc())) "" else fc.rDesc().substring(0, 3)
                // Produces "<left date> ABC - <right date> XYZ", with dates as month abbreviation,
                // two-digit day and four-digit year in the app locale. With empty descriptions,
                // the space before each still appears.
                return hf.format(fc.leftDate) + " " + desc1 + " - " + hf.format(fc.rightDate) + " " + desc2
            } else {
                return fc.spreadName!!
            }
        }
    }

    override fun getSubscriptionName(): String = "FutureSpreadBottomSheetDialogFragment"
}
