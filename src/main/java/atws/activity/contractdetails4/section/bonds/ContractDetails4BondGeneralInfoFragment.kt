/*
 * Sets up the shared bond section as a two-column grid of vertical label-value cells. It uses
 * GENERAL_EXTENDED in both states, so a toggle changes the adapter's collapsed flag but never
 * which fields appear. There is no title resource; each record update sets the title to the
 * contract's display name when that name is not empty. Its own subscription subclass differs only
 * in the name it reports.
 */
package atws.activity.contractdetails4.section.bonds

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import atws.activity.contractdetails.BondDataField
import atws.activity.contractdetails.ContractDetailsViewModel as ContractDetailsData
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import contractdetails4.section.ContractDetails4SectionSubscription
import control.FixTagChangesSet
import control.Record
import app.logging.StringUtils

class ContractDetails4BondGeneralInfoFragment : ContractDetails4BondBaseSectionFragment<ContractDetails4BondGeneralInfoFragment.GeneralInfoSubscription>() {

    /**
     * 0 makes the base class skip setText, leaving the title to be set from the record.
     */
    override val sectionTitleResId: Int
        get() = 0

    override val layoutResId: Int
        get() = R.layout.contract_details_4_bond_vertical_field

    override val isLinearLayout: Boolean
        get() = false

    override val collapsedFields: List<BondDataField>
        get() = BondDataField.GENERAL_EXTENDED

    override val expandedFields: List<BondDataField>
        get() = BondDataField.GENERAL_EXTENDED

    /**
     * Span count 2 places the fields in two columns, filled row by row.
     */
    override fun createLayoutManager(context: Context) = GridLayoutManager(context, 2)

    override fun updateRecordView(record: Record, changes: FixTagChangesSet?) {
        // The base update runs first so the adapter holds the record before the title changes;
        // m_sectionTitleTV is lateinit, so this must not run before onViewReady.
        super.updateRecordView(record, changes)

        val displayName = record.contractInfo().displayName()
        // Only a non-empty name replaces the title; otherwise the previous title stays.
        if (StringUtils.isNotEmpty(displayName)) setSectionTitle(displayName!!)
    }

    override fun getFragmentName(): String = "ContractDetails4BondGeneralInfoFragment"

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsData, vararg extraData: Any?): GeneralInfoSubscription {
        return GeneralInfoSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    class GeneralInfoSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, cdData: ContractDetailsData, sectionDescriptor: ContractDetails4SectionDescriptor)
        : ContractDetails4SectionSubscription(key, fragLogic, cdData, sectionDescriptor) {
        override fun getSubscriptionName(): String {
            return "ContractDetails4BondGeneralInfoSubscription"
        }
    }
}
