/*
 * Lets the user pick a region from `Region.regions` in a radio-style list, preselecting the entry
 * equal to `Region.findFromDevice()`. Selection is tracked both as a `selected` flag on each
 * `RegionItem` and as the adapter's `selectedPosition`, and row taps update both through
 * `selectPosition`. Confirming passes the selected region, or null, to the optional listener and
 * dismisses the sheet, while closing dismisses without notifying.
 */
package atws.shared.activity.login

import app.tst.access.Region
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import atws.shared.ui.TwsBottomSheetDialogFragment
import equality.EqualityUtils
import app.resources.LayoutIds
import app.resources.ViewIds
import utils.inflateView

class SelectRegionBottomSheetDialogFragment: TwsBottomSheetDialogFragment() {
    /**
     * If no listener is assigned before confirm, the chosen region is silently dropped.
     */
    var listener: RegionSelectListener? = null
    lateinit var selectRegionAdapter: RegionAdapter

    /**
     * The `selected` flag is mutable so the adapter can move the selection between items in place.
     */
    class RegionItem(val provider: Region, var selected: Boolean) {
        override fun toString(): String {
            return "$provider::${if (selected) "->selected" else ""}"
        }
    }

    class RegionAdapter(val regions: List<RegionItem>) : RecyclerView.Adapter<RegionAdapter.RegionViewHolder>() {
        /**
         * A value of -1 means no row is selected yet; `onViewCreated` sets it when a region
         * matches the device.
         */
        var selectedPosition = -1

        /**
         * Clears the old item's flag only when the stored index is in range, then marks the new
         * one. For example, moving from 0 to 2 sets `regions[0].selected` to false,
         * `regions[2].selected` to true and `selectedPosition` to 2. A full rebind then unchecks
         * the old radio button and checks the new one.
         */
        fun selectPosition(position: Int) {
            val previousSelection = if (selectedPosition >= 0 && selectedPosition < regions.size) regions[selectedPosition] else null
            previousSelection?.selected = false
            regions[position].selected = true
            selectedPosition = position
            notifyDataSetChanged()
        }

        private fun bindRegionHolder(holder: RegionViewHolder, position: Int) {
            val region = regions[position]

            holder.titleView.text = region.provider.displayName
            holder.radioButton.isChecked = region.selected
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegionViewHolder {
            return RegionViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.selectRegionItem, parent, false) as ViewGroup)
        }

        /**
         * Returns the first item whose flag is set, or null when nothing has been selected.
         */
        fun getSelectedProvider() = regions.find { it.selected }?.provider
        override fun getItemCount(): Int = regions.size

        override fun onBindViewHolder(holder: RegionViewHolder, position: Int) {
            bindRegionHolder(holder, position)
        }

        inner class RegionViewHolder(parentView: ViewGroup): RecyclerView.ViewHolder(parentView.inflateView(LayoutIds.selectRegionItem)) {
            val titleView: TextView = itemView.findViewById(ViewIds.regionName)
            val radioButton: RadioButton = itemView.findViewById(ViewIds.regionRadioButton)
            val container: ConstraintLayout = itemView.findViewById(ViewIds.regionContainer)

            init {
                // The position is read when the click happens, not when the holder is created, so
                // a recycled holder selects the row it currently shows.
                container.setOnClickListener { this@RegionAdapter.selectPosition(bindingAdapterPosition) }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val regionList = view.findViewById<RecyclerView>(ViewIds.regionList)
        val device = Region.findFromDevice()
        // Builds one item per region, marked selected only when it equals the device's region. If
        // nothing matches, no item starts selected.
        val regionItems = Region.regions.fold(mutableListOf<RegionItem>(), { acc, region ->
            RegionItem(region, EqualityUtils.areEqual(region, device)).also { acc.add(it) }
            return@fold acc
        })

        selectRegionAdapter = RegionAdapter(regionItems)
        // This keeps `selectedPosition` in step with the preselected flag. Without it, the first
        // tap would see -1, leave the preselected flag set, and two items would be marked
        // selected.
        regionItems.find { it.selected }?.let { selectRegionAdapter.selectedPosition = regionItems.indexOf(it) }
        regionList.adapter = selectRegionAdapter

        view.findViewById<Button>(ViewIds.confirmButton).setOnClickListener(::onConfirmClick)
        view.findViewById<ImageView>(ViewIds.closeIcon).setOnClickListener(::onCloseClick)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.selectRegionBottomSheet, container, false)
    }

    private fun onConfirmClick(view: View) {
        // Passes null when the user confirms without any region selected.
        listener?.onRegionSelected(selectRegionAdapter.getSelectedProvider())
        dismiss()
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    override fun getSubscriptionName() = "SelectRegionBottomSheetDialogFragment"

    /**
     * As a `fun interface`, the listener can be assigned as a lambda.
     */
    fun interface RegionSelectListener {
        fun onRegionSelected(selectedRegion: Region?)
    }

    companion object SelectRegionFragmentCompanion {
        fun create(): SelectRegionBottomSheetDialogFragment {
            return SelectRegionBottomSheetDialogFragment()
        }
    }
}
