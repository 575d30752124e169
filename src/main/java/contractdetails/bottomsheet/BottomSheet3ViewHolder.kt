/*
 * Hosts the contract-detail section fragments inside a bottom sheet and passes data on to them.
 * setupSections must run first. It stores the parent ContractDetailsFragment and its child
 * FragmentManager. It then adds, in one transaction, each bottom-sheet section not already present
 * under its tag, and registers every ContractDetailsSection in sectionFragments. Afterwards,
 * updateRecord pushes each new Record to those sections and reveals the hidden ones the record
 * lists, while the collect methods merge the sections' flags. reset drops the stored references so
 * the holder can be set up again.
 */
package contractdetails.bottomsheet

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.contractdetails.ContractDetailsSection
import app.contractdetails.view.ContractDetailsView
import app.contracts.SecurityType
import app.impact.icons.FlagSet
import app.logging.StringUtils
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.activity.contractdetails4.HeaderBottomSheet
import atws.activity.contractdetails4.HeaderBottomSheet.HeightListener
import atws.app.R
import atws.impact.contractdetails3.ContractDetailsFragment
import atws.impact.contractdetails3.config.ContractDetails3Section
import atws.impact.contractdetails3.config.ContractDetails3SectionDescriptor
import atws.impact.contractdetails3.config.ContractDetails3SectionDescriptor.SectionPosition
import atws.impact.contractdetails3.sections.BaseContractDetailsOrdersFragment
import atws.impact.contractdetails3.sections.ContractDetails3OppositePositionFragment
import control.AppType
import control.Record
import jaltavio.LiveOrderRow

class BottomSheet3ViewHolder(bottomSheet: ViewGroup, private val headerView: View?) : HeaderBottomSheet(bottomSheet), ContractDetailsView {
    /**
     * Only fragments that implement ContractDetailsSection are added here (addSectionFragment
     * checks this), which is why the casts in the collect and update methods hold.
     */
    private val sectionFragments = ArrayList<Fragment>()

    private var contractDetailsFragment: ContractDetailsFragment? = null
    private var childFragmentManager: FragmentManager? = null
    /**
     * Set while sections are added, when the orders section is met; onOrderItemClicked uses it to
     * find that fragment.
     */
    private var ordersFragmentTag: String? = null

    /**
     * Only references are dropped here; fragments already added stay in their FragmentManager, and
     * the next setupSections finds them again by tag.
     */
    override fun reset() {
        super.reset()
        sectionFragments.clear()
        contractDetailsFragment = null
        childFragmentManager = null
    }

    override val sheetName: String
        get() = "BottomSheet3ViewHolder"

    override fun getTitle() = ""

    /**
     * On each height change the stored fragment adjusts its bottom margin for the header view;
     * nothing happens without a header view or before setupSections has stored a fragment.
     */
    override fun createHeightListener() =
        object : HeightListener {
            override fun onHeightChanged(height: Int) {
                val headerView = headerView ?: return
                contractDetailsFragment?.adjustBottomMargin(headerView, this@BottomSheet3ViewHolder)
            }
        }

    /**
     * Nothing happens if setupSections has not run or no fragment has this tag; commit applies the
     * show asynchronously.
     */
    override fun showMessage(tag: String) {
        val fragment = childFragmentManager?.findFragmentByTag(tag) ?: return
        if (fragment.isVisible) {
            return
        }
        childFragmentManager?.beginTransaction()
            ?.show(fragment)
            ?.commit()
    }

    /**
     * Merges each section's rowFlags into a fresh set; sections with null flags add nothing, and
     * with no sections the result is an empty set.
     */
    fun collectSectionStates(): FlagSet {
        val result = FlagSet()
        for (fragment in sectionFragments) {
            (fragment as ContractDetailsSection).rowFlags?.let { result.merge(it) }
        }
        return result
    }

    fun collectSectionSummaries(): FlagSet {
        val result = FlagSet()
        for (fragment in sectionFragments) {
            (fragment as ContractDetailsSection).headerFlags?.let { result.merge(it) }
        }
        return result
    }

    fun updateRecord(record: Record) {
        for (wrapped in sectionFragments) {
            val section = wrapped as ContractDetailsSection
            val fragment = section as Fragment

            section.setRecord2(record)

            val shown = record.visibleSectionTags()
            // A section is revealed only when the record lists its tag, it is still hidden, and it
            // reports itself visible; commitNow applies the show before its subscription is
            // activated.
            if (shown != null && !fragment.isVisible && shown.contains(fragment.tag) && section.isSectionVisible) {
                childFragmentManager?.beginTransaction()
                    ?.show(fragment)
                    ?.commitNow()
                section.subscription?.setActive(true)
            }
            // The opposite-position section is recognised by its ssoParams matching the
            // descriptor's code name, and it receives the conidEx only when the record has one.
            if (ContractDetails3SectionDescriptor.OPPOSITE_POSITION.codeName() == section.ssoParams) {
                val conidEx = record.conidEx()
                if (conidEx != null) {
                    (section as ContractDetails3OppositePositionFragment).applyConidEx(conidEx)
                }
            }
        }
    }

    /**
     * Looks the orders fragment up in the given manager, not the stored one; a warning is logged
     * when the tag is unknown or no fragment has it.
     */
    fun onOrderItemClicked(fragmentManager: FragmentManager, orderRow: LiveOrderRow) {
        val tag = ordersFragmentTag
        if (tag != null) {
            (fragmentManager.findFragmentByTag(tag) as BaseContractDetailsOrdersFragment?)?.openOrderEditActivity(orderRow.order, null) ?: run {
                uniqueId.warning(".onOrderItemClicked can't open Order Edit screen. Order fragment was not found by tag: $ordersFragmentTag")
            }
        } else {
            uniqueId.warning(".onOrderItemClicked can't open Order Edit screen. Unknown tag for Orders fragment")
        }
    }

    fun setupSections(fragment: ContractDetailsFragment, cdData: ContractDetailsViewModel) {
        val record = cdData.record()
        contractDetailsFragment = fragment

        // The child manager is stored before any section is added, so that addSectionFragment can
        // look up fragments that already exist.
        val ft = fragment.childFragmentManager
            .also { childFragmentManager = it }
            .beginTransaction()

        ContractDetails3SectionDescriptor.descriptors(
            AppType.currentApp(),
            record,
            SecurityType.fromCode(cdData.contractDetailsData.secType()),
            SectionPosition.BOTTOM_SHEET
        ).forEach { s ->
            addSectionFragment(ft, record, cdData, s)
        }

        // If every section already existed, the transaction holds nothing and is not committed.
        if (!ft.isEmpty) {
            ft.commit()
        }
    }

    private fun addSectionFragment(
        ft: FragmentTransaction,
        record: Record,
        cdData: ContractDetailsViewModel,
        s: ContractDetails3Section
    ) {
        // The tag depends on position and section, so an earlier fragment with the same tag is
        // reused instead of being added twice.
        val tag = ContractDetails3SectionDescriptor.fragmentTagName(SectionPosition.BOTTOM_SHEET, s)
        if (StringUtils.areEqual(s.codeName, ContractDetails3SectionDescriptor.ORDERS.codeName())) {
            ordersFragmentTag = tag
        }
        var fragment = childFragmentManager?.findFragmentByTag(tag)
        if (fragment == null) {
            // newInstance needs a public no-argument constructor on the section's fragment class.
            fragment = s.fragmentClass.newInstance() as Fragment
            fragment.arguments = ContractDetails3SectionDescriptor.prepareFragmentBundle(s, cdData)
            ft.add(R.id.bottom_sheet_content_container, fragment, tag)
            // Enabled sections start hidden until updateRecord shows them; other sections are
            // added without a hide.
            if (s.enabled) {
                ft.hide(fragment)
            }
        }
        // New and reused fragments both get this holder as data source and the current record;
        // fragments that are not sections are added but not tracked.
        if (fragment is ContractDetailsSection) {
            fragment.setDataSource(this@BottomSheet3ViewHolder)
            fragment.setRecord2(record)
            sectionFragments.add(fragment)
        }
    }
}
