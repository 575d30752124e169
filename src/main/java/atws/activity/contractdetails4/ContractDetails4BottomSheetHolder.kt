/*
 * Hosts the compact bottom sheet on the contract details screen. It broadcasts sheet height
 * changes locally, fills the sheet's content container with section fragments, and passes live
 * order rows to the orders section. addBottomSheetSections has to run first, because
 * forwardOrderRow looks up the orders fragment by its tag and drops the row when no such fragment
 * is attached. All allowed sections are added in one transaction, and any whose tag is already
 * present is skipped, so calling it again does not duplicate fragments.
 */
package atws.activity.contractdetails4

import android.content.Intent
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import atws.activity.contractdetails.ContractDetailsViewModel
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.activity.contractdetails4.section.orders.ContractDetails4OrdersSectionFragment
import atws.app.R

import control.Record

import jaltavio.LiveOrderRow

class ContractDetails4BottomSheetHolder(bottomSheet: ViewGroup) : HeaderBottomSheet(bottomSheet) {

    override val sheetName: String
        get() = COMPACT

    /**
     * Each height change goes out as a local broadcast with action BOTTOM_SHEET_HEIGHT_CHANGED and
     * the height in the HEIGHT_VALUE int extra, so receivers registered with LocalBroadcastManager
     * can react without a reference to this holder.
     */
    override fun createHeightListener(): HeightListener {
        return object : HeightListener {
            override fun onHeightChanged(height: Int) {
                val intent = Intent(BOTTOM_SHEET_HEIGHT_CHANGED).apply {
                    putExtra(HEIGHT_VALUE, height)
                }
                LocalBroadcastManager.getInstance(bottomSheet.context).sendBroadcast(intent)
            }
        }
    }

    fun forwardOrderRow(fragmentManager: FragmentManager, orderRow: LiveOrderRow) {
        // The nullable cast turns a missing orders fragment into null, and the safe call then
        // ignores the row.
        val fragment = fragmentManager.findFragmentByTag(ContractDetails4SectionDescriptor.ORDERS.fragmentTag()) as ContractDetails4OrdersSectionFragment?
        fragment?.onOrderRow(orderRow)
    }

    fun addBottomSheetSections(fragmentManager: FragmentManager,
                               fragLogic: ContractDetails4SectionFragLogic) {
        val transaction = fragmentManager.beginTransaction()
        val r = fragLogic.record
        val model = fragLogic.requireContractDetails()

        ContractDetails4SectionDescriptor.getBottomSheetSections()
                .filter { s: ContractDetails4SectionDescriptor -> isSectionAllowed(r, s) }
                .forEach { o: ContractDetails4SectionDescriptor ->
                    addSectionFragment(fragmentManager, r, model, fragLogic, transaction, o)
                }
        // The commit happens only when at least one section was actually added, so nothing is
        // committed on a repeat call where every section already exists.
        if (!transaction.isEmpty) transaction.commit()
    }

    private fun isSectionAllowed(record: Record, descriptor: ContractDetails4SectionDescriptor): Boolean {
        return descriptor.sectionAllowed(record, null)
    }

    private fun addSectionFragment(fm: FragmentManager, r: Record, model: ContractDetailsViewModel,
                                   fragLogic: ContractDetails4SectionFragLogic,
                                   transaction: FragmentTransaction, descriptor: ContractDetails4SectionDescriptor) {
        val tag = descriptor.fragmentTag()
        // A section whose tag the fragment manager already knows, for example one restored after
        // recreation, is skipped, so each section is added at most once.
        if (fm.findFragmentByTag(tag) == null) {
            val fragment: Fragment = descriptor.createFragment()
            // The arguments carry the record, the contract model, the BOTTOM_SHEET position, and
            // the counter and carousel index taken from fragLogic.
            val args = ContractDetails4SectionDescriptor.prepareFragmentBundle(descriptor, r, model, ContractDetails4SectionDescriptor.SectionPosition.BOTTOM_SHEET, fragLogic.counter, fragLogic.carouselIndex)
            fragment.arguments = args
            transaction.add(R.id.bottom_sheet_content_container, fragment, tag)
        }
    }

    companion object {
        const val BOTTOM_SHEET_HEIGHT_CHANGED = "bottomSheetHeightChanged"
        const val HEIGHT_VALUE = "heightValue"
        private const val COMPACT = "BottomSheet4ViewHolder"
    }
}
