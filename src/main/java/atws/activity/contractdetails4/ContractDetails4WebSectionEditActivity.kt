/*
 * An editor screen for one contract-details tab, chosen by the tab id in the launching intent,
 * where the user reorders its sections and toggles them on or off. buildAdapter builds the rows in
 * one of two ways. Normally it uses the descriptor sections followed by the web widget sections,
 * each merged with the stored order by mergeSectionPairs. When the base class passes tag and
 * visibility arrays, it uses those instead. A baseline of (tag, flag) pairs is kept in row order;
 * isChanged compares it position by position with the adapter's items, and onSaveStateHook keeps
 * it across recreation. finishWithResult splits the rows by their selectable flag and passes both
 * lists to ContractDetails4SectionsHelper.saveSectionsAndOrder before finishing.
 */
package atws.activity.contractdetails4

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.main.UiPoster
import atws.activity.quotes.edit.QuoteEditAdapter
import atws.activity.quotes.edit.QuoteEditAdapter.EditAdapterListener
import atws.activity.quotes.edit.QuoteEditAdapter.EditViewHolder
import atws.activity.quotes.edit.QuotesPageEditBaseActivity
import atws.activity.quotes.edit.QuotesPageEditTouchCallback
import atws.app.R
import atws.shared.activity.configmenu.ConfigMenuSupport
import atws.shared.ui.table.Selectable
import melneno.WebAppWidget

class ContractDetails4WebSectionEditActivity :
    QuotesPageEditBaseActivity(), UiPoster, ConfigMenuSupport {
    /**
     * Null until buildAdapter runs; getAdapter, isChanged and finishWithResult all tolerate null.
     */
    private var adapter: SectionAdapter? = null
    /**
     * Set from the intent in buildAdapter; while it is null, descriptorSectionPairs and
     * webSectionPairs are empty.
     */
    private var tabId: String? = null
    /**
     * Baseline in the same order as the rows; empty means it has not been recorded or restored
     * yet.
     */
    private var originalSections: List<Pair<String, Boolean>> = emptyList()

    override fun isSaveDialogEnabled() = false

    /**
     * tags and visibility are parallel arrays; when tags is non-null, visibility is read with !!
     * and must have at least as many entries.
     */
    override fun buildAdapter(savedInstanceState: Bundle?, key: String?, tags: Array<String>?, visibility: BooleanArray?) {
        // Throws if the extra is missing, so the screen cannot be built without a tab id.
        tabId = intent.getStringExtra("atws.contractdetails4.tabId")
            ?: throw IllegalArgumentException("TAB_ID cannot be null")
        val rows = ArrayList<TogglePreferenceItem>()

        // The baseline is restored only when both arrays are present and equal in length;
        // otherwise it stays empty.
        savedInstanceState?.getStringArray(ORIGINAL_SECTIONS_TAGS)?.let { tags ->
            savedInstanceState.getBooleanArray(ORIGINAL_SECTIONS_VISIBILITY)?.let { visibility ->
                if (tags.size == visibility.size) {
                    originalSections = tags.zip(visibility.toList())
                }
            }
        }
        // No arrays from the base class, so the rows come from the tab's configuration.
        if (tags == null) {
            // Both getters redo the merge on every access, so they are read once and the baseline
            // and rows come from the same lists.
            val descriptorSections = descriptorSectionPairs
            val webSections = webSectionPairs
            // Skipped after a restore, so a recreated screen still compares against the state
            // before editing.
            if (originalSections.isEmpty()) {
                // This uses the same order as the rows built below (descriptors, then web
                // sections), because isChanged compares them by position.
                originalSections =
                    descriptorSections.map { (descriptor, visibility) ->
                        descriptor.iServerCodeName() to visibility
                    } +
                            webSections.map { (webSection, visibility) ->
                                webSection.tag() to visibility
                            }
            }

            // The Boolean from each pair is passed on as the row's collapsed flag, the same value
            // stored in the baseline above.
            descriptorSections.forEach { (descriptor, visibility) ->
                rows.add(createDescriptorRow(descriptor, visibility))
            }

            webSections.forEach { (webSection, visibility) ->
                rows.add(createWebRow(webSection, visibility))
            }

        } else {
            // Rows are rebuilt in the order of the given tags; the baseline is not rebuilt here,
            // so if it was not restored isChanged sees a size mismatch for any non-empty list.
            val tabId = this@ContractDetails4WebSectionEditActivity.tabId ?: throw IllegalArgumentException("TAB_ID cannot be null")
            // Maps code name to descriptor for every descriptor shown in the editor with this tab;
            // an unknown tab gives an empty map.
            val descriptorMap = ContractDetails4SectionDescriptor.byCodeName(tabId)?.let { tab ->
                ContractDetails4SectionDescriptor.entries
                    .filter { it.showInEditorTogetherWith() == tab }
                    .associateBy { it.iServerCodeName() }
            } ?: emptyMap()

            // If two widgets share a tag, associateBy keeps the last one.
            val webSectionMap = WebAppWidget.getWidgets(tabId).orEmpty().associateBy { it.tag() }

            // Example: tags [A, B] with visibility [true, false] give A with collapsed false and B
            // with collapsed true; a tag found in both maps becomes a descriptor row, and a tag
            // found in neither is dropped.
            tags.forEachIndexed { index, tag ->
                val isCollapsed = !visibility!![index]
                val descriptor = descriptorMap[tag]
                if (descriptor != null) {
                    rows.add(createDescriptorRow(descriptor, isCollapsed))
                } else {
                    webSectionMap[tag]?.let { webSection ->
                        rows.add(createWebRow(webSection, isCollapsed))
                    }
                }
            }
        }
        adapter = SectionAdapter(rows, this)
    }

    /**
     * Unlike createDescriptorRow, this leaves selectable at the item's default.
     */
    private fun createWebRow(
        webSection: WebAppWidget,
        isCollapsed: Boolean,
    ) = TogglePreferenceItem(
        m_name = webSection.caption(),
        m_tag = webSection.tag(),
        collapsed_ = isCollapsed
    )

    /**
     * The caption falls back to the code name when there is no editor display name; these rows are
     * always selectable.
     */
    private fun createDescriptorRow(
        descriptor: ContractDetails4SectionDescriptor,
        isCollapsed: Boolean
    ) = TogglePreferenceItem(
        m_name = descriptor.displayNameOfItemInEditor() ?: descriptor.iServerCodeName(),
        m_tag = descriptor.iServerCodeName(),
        collapsed_ = isCollapsed,
        selectable = true,
    )

    class SectionAdapter(rows: ArrayList<TogglePreferenceItem>, listener: EditAdapterListener) :
        QuoteEditAdapter<TogglePreferenceItem>(rows, listener) {
        // Keeps moved rows below the last selectable row. Example: with items [S, S, W, W], moving
        // a row to 0 clamps it to 2. With no selectable rows, indexOfLast gives -1, so the clamp
        // is 0 and has no effect.
        override fun onItemMoved(fromPosition: Int, toPosition: Int) {
            val lastSelectableItemIndex = items.indexOfLast { it.selectable }

            super.onItemMoved(fromPosition, maxOf(toPosition, lastSelectableItemIndex + 1))
        }

        fun bindRow(
            holder: EditViewHolder<TogglePreferenceItem>,
            position: Int
        ) {
            holder.bind(getItem(position))
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): EditViewHolder<TogglePreferenceItem> {
            // Every row uses the same layout, so there is a single view type.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.column_editor_row, parent, false)
            return SectionViewHolder(view, listener)
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
        ) {
            // The cast relies on every holder coming from onCreateViewHolder.
            bindRow(holder as SectionViewHolder, position)
        }

        fun onItemUpdated(
            pos: Int,
            vh: EditViewHolder<TogglePreferenceItem>
        ) {}

        inner class SectionViewHolder(view: View, listener: EditAdapterListener) :
            EditViewHolder<TogglePreferenceItem>(view, listener) {
            val rowText: TextView = view.findViewById(R.id.row_text)
            val checkBox: CheckBox = view.findViewById(R.id.check_id)
            val dragHandle: View = view.findViewById(R.id.ImageButtonRearrange)

            override fun bind(
                rowItem: TogglePreferenceItem
            ) {
                bindEditRow(rowItem)
            }

            /**
             * The checkbox appears only for rows that can toggle, and it is checked when the row
             * is not selected. The drag handle appears only for non-selectable rows.
             */
            fun bindEditRow(
                rowItem: TogglePreferenceItem
            ) {
                super.bind(rowItem)
                rowText.text = rowItem.m_name
                if (rowItem.canToggle()) checkBox.isChecked = !rowItem.isSelected
                checkBox.visibility = if (rowItem.canToggle()) View.VISIBLE else View.GONE
                dragHandle.visibility = if (!rowItem.selectable) View.VISIBLE else View.GONE
            }

            override fun select(rowItem: Selectable?) {
                toggleCheck(rowItem as TogglePreferenceItem)
            }

            /**
             * Selection goes through the base class first, then the checkbox is flipped in place
             * rather than by rebinding the row.
             */
            fun toggleCheck(rowItem: TogglePreferenceItem) {
                super.select(rowItem)
                checkBox.isChecked = !checkBox.isChecked
            }
        }
    }

    override fun getSubscriptionName() = "ContractDetails4WebSectionEditActivity"

    override fun isThemeable() = true

    /**
     * The baseline is saved so that isChanged after recreation still compares against the state
     * before editing.
     */
    override fun onSaveStateHook(outState: Bundle) {
        super.onSaveStateHook(outState)
        // Stored as two parallel arrays because a Bundle cannot hold the pairs directly;
        // buildAdapter zips them back.
        val originalTags = originalSections.map { it.first }.toTypedArray()
        val originalVisibility = originalSections.map { it.second }.toBooleanArray()
        outState.putStringArray(ORIGINAL_SECTIONS_TAGS, originalTags)
        outState.putBooleanArray(ORIGINAL_SECTIONS_VISIBILITY, originalVisibility)
    }


    /**
     * Non-selectable rows are saved in their current order, and selectable rows are passed
     * separately; mapNotNull drops rows whose keyAndState is null.
     */
    override fun finishWithResult(saveIntent: Intent?) {
        tabId?.let { tabId ->
            val sectionsToSave = adapter?.items?.filter { !it.selectable }?.mapNotNull { it.keyAndState }
            val selectableSections = adapter?.items?.filter { it.selectable }?.mapNotNull { it.keyAndState }
            // Both lists are null only when adapter is null; this return also skips finish(), so
            // the screen stays open.
            if (sectionsToSave == null && selectableSections == null) {
                logger().log(".onSaveAndExit no sections to save")
                return
            }
            ContractDetails4SectionsHelper.saveSectionsAndOrder(tabId, sectionsToSave, selectableSections, updateTab = true)
        }
        finish()
    }

    override fun post2(r: Runnable?) {
        // Runs the runnable at once on the calling thread instead of queueing it.
        r?.run()
    }
    /**
     * Gives 0 when the intent has no title extra.
     */
    override fun getTitleRes(): Int = intent.getIntExtra("atws.activity.title", 0)

    override fun getHeaderLayoutRes() = R.layout.window_title_nofyi_back

    override fun getAdapter(): QuoteEditAdapter<TogglePreferenceItem>? = adapter

    override fun getLayoutResId() = R.layout.quote_page_edit

    /**
     * Built from whatever adapter exists at call time, which is null before buildAdapter.
     */
    override fun createTouchCallback() = QuotesPageEditTouchCallback(getAdapter())

    /**
     * Example: with baseline [(A,false), (B,true)], moving B above A changes the key at index 0
     * and returns true. Toggling a row and then toggling it back returns false. A null adapter
     * returns false.
     */
    override fun isChanged(): Boolean {
        adapter?.items?.let { currentItems ->
            if (currentItems.size != originalSections.size) {
                return true
            }
            for (i in currentItems.indices) {
                if (currentItems[i].key != originalSections[i].first || currentItems[i].isCollapsed != originalSections[i].second) {
                    return true
                }
            }
        }
        return false
    }

    override fun shouldShowMenu() = isMenuEnabled()

    override fun onMenuShown() {
        super.onMenuShown()
    }

    // Saved sections keep their order and visibility; sections of the group that were never saved follow, visible.
    fun <T> mergeSectionPairs(
        getRelatedGroup: () -> Map<String, T>,
        readSavedPairs: () -> List<Pair<String, Boolean>>
    ): List<Pair<T, Boolean>> {
        // An empty group returns nothing, even if saved pairs exist.
        val relatedGroup = getRelatedGroup()
        if (relatedGroup.isEmpty()) {
            return emptyList()
        }
        val result = ArrayList<Pair<T, Boolean>>()
        val savedPairs = readSavedPairs()
        // Saved order comes first, and saved tags no longer in the group are dropped.
        for ((tag, visible) in savedPairs) {
            relatedGroup[tag]?.let { result.add(it to visible) }
        }
        // Example: group {A, B, C} with saved [(C,false), (A,true)] gives [(C,false), (A,true),
        // (B,true)].
        for ((tag, section) in relatedGroup) {
            if (savedPairs.none { it.first == tag }) {
                result.add(section to true)
            }
        }
        return result
    }

    /**
     * Empty when tabId is null or names no descriptor tab; saved pairs come from
     * loadDefaultSectionPairs.
     */
    private val descriptorSectionPairs: List<Pair<ContractDetails4SectionDescriptor, Boolean>>
        get() =
            tabId?.let { id ->
                ContractDetails4SectionDescriptor.byCodeName(id)?.let { tab ->
                    mergeSectionPairs(
                        getRelatedGroup = {
                            ContractDetails4SectionDescriptor.entries
                                .filter { it.showInEditorTogetherWith() == tab }
                                .associateBy { it.iServerCodeName() }
                        },
                        readSavedPairs = { ContractDetails4SectionsHelper.loadDefaultSectionPairs(id) }
                    )
                }
            }.orEmpty()

    /**
     * A tab with no widgets gives an empty group, so the list is empty; saved pairs come from
     * loadSavedSectionPairs.
     */
    private val webSectionPairs: List<Pair<WebAppWidget, Boolean>>
        get() =
            tabId?.let { id ->
                mergeSectionPairs(
                    getRelatedGroup = {
                        WebAppWidget.getWidgets(id)?.associateBy { it.tag() } ?: emptyMap()
                    },
                    readSavedPairs = { ContractDetails4SectionsHelper.loadSavedSectionPairs(id) }
                )
            }.orEmpty()

    companion object {
        // Bundle keys for the baseline's parallel tag and flag arrays.
        private const val ORIGINAL_SECTIONS_TAGS = "ORIGINAL_SECTIONS_TAGS"
        private const val ORIGINAL_SECTIONS_VISIBILITY = "ORIGINAL_SECTIONS_VISIBILITY"
    }
}
