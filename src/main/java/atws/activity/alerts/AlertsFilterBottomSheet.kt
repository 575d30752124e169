/*
 * Bottom sheet where the user picks alert status filters, reporting the choice to the parent
 * fragment manager when dismissed. show() packs the applied filters' keys into the arguments,
 * createContentView turns them back into AlertsFilterType values with fromKeys and hands them to
 * AlertsFilterAdapter, and on dismissal the adapter's selection is converted back to keys and
 * posted under RESULT_ID. Keys, not enum values, travel through every Bundle.
 */
package atws.activity.alerts

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class AlertsFilterBottomSheet : TwsBottomSheetDialogFragment() {

    override fun getSubscriptionName() = "AlertsFilterBottomSheet"

    private lateinit var rvFilters: RecyclerView
    private lateinit var btnDone: View

    private lateinit var adapter: AlertsFilterAdapter

    /**
     * Posted on every dismissal, whether through Done or otherwise, so closing the sheet always
     * delivers the current selection.
     */
    override fun onDismiss(dialog: DialogInterface) {
        parentFragmentManager.setFragmentResult(
            RESULT_ID,
            Bundle().apply { putStringArray(FILTERS_EXTRA, filterKeysOf(adapter.getSelectedFilters())) }
        )
        super.onDismiss(dialog)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keeps the in-progress selection across recreation; createContentView reads it in
        // preference to the original arguments.
        outState.putStringArray(FILTERS_EXTRA, filterKeysOf(adapter.getSelectedFilters()))
        super.onSaveInstanceState(outState)
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.filter_alerts_bottom_sheet, container, false)

        rvFilters = view.findViewById(R.id.rvFilters)
        btnDone = view.findViewById(R.id.btnDone)

        // Saved state, when present, replaces the arguments the sheet was opened with
        val selectedFilters = (savedInstanceState ?: arguments)?.getStringArray(FILTERS_EXTRA)
            ?.toList()

        val data = AlertsFilterType.fromKeys(selectedFilters)

        this.adapter = AlertsFilterAdapter(data)

        rvFilters.adapter = adapter

        btnDone.setOnClickListener { dismiss() }

        return view
    }

    companion object {

        const val RESULT_ID: String = "AlertsFilterBottomSheet.RESULT_ID"
        const val FILTERS_EXTRA: String = "AlertsFilterBottomSheet.FILTERS_EXTRA"

        /**
         * Null entries are dropped, and a null list yields a null array, which fromKeys later
         * reads as no filters.
         */
        private fun filterKeysOf(filters: List<AlertsFilterType?>?): Array<String>? {
            return filters?.mapNotNull { it?.key }?.toTypedArray()
        }

        fun show(fragmentManager: FragmentManager, applied: List<AlertsFilterType>?) {
            val sheet = AlertsFilterBottomSheet().apply {
                arguments = Bundle().apply { putStringArray(FILTERS_EXTRA, filterKeysOf(applied)) }
            }
            sheet.show(fragmentManager, "AlertsFilterBottomSheet")
        }
    }

}
