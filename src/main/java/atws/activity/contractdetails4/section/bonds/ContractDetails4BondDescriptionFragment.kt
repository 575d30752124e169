/*
 * Sets up the shared bond section as a vertical list of horizontal label-value rows titled
 * BOND_DESCRIPTION. A reduced list shows while collapsed and an extended list once expanded, both
 * requested from BondDataField with EXCLUDE_NEXT_OPTION. The subscription is the plain section
 * subscription built from the section descriptor.
 */
package atws.activity.contractdetails4.section.bonds

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import atws.activity.contractdetails.BondDataField
import atws.activity.contractdetails.ContractDetailsViewModel as ContractDetailsData
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import contractdetails4.section.ContractDetails4SectionSubscription

class ContractDetails4BondDescriptionFragment : ContractDetails4BondBaseSectionFragment<ContractDetails4SectionSubscription>() {

    override val sectionTitleResId: Int
        get() = R.string.BOND_DESCRIPTION

    override val layoutResId: Int
        get() = R.layout.contract_details_4_bond_horizontal_field

    override val isLinearLayout: Boolean
        get() = true

    /**
     * A getter, so every toggle asks BondDataField for a new list; the base class reads it only
     * when fields are set, not in its constructor.
     */
    override val collapsedFields: List<BondDataField>
        get() = BondDataField.descriptionSectionReducedList(BondDataField.EXCLUDE_NEXT_OPTION)

    override val expandedFields: List<BondDataField>
        get() = BondDataField.descriptionSectionExtendedList(BondDataField.EXCLUDE_NEXT_OPTION)

    /**
     * Stacks the horizontal rows one per line, in contrast to the two-column grid of the general
     * info section.
     */
    override fun createLayoutManager(context: Context) = LinearLayoutManager(context)

    override fun getFragmentName(): String = "ContractDetails4BondDescriptionFragment"

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsData, vararg extraData: Any?): ContractDetails4SectionSubscription {
        return ContractDetails4SectionSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }
}
