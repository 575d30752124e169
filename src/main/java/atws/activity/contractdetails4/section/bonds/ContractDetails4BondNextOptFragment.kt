/*
 * Shows the bond's next option as a single text line that stays hidden until the record carries a
 * non-empty value. createContentView inflates the layout, hides it, clears the cached value and
 * keeps references to the root and the text view. updateRecordView compares the new NEXT_OPTION
 * value with the cached one and touches the views only when it changed.
 */
package atws.activity.contractdetails4.section.bonds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.activity.contractdetails.BondDataField
import atws.activity.contractdetails.ContractDetailsViewModel as ContractDetailsData
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import contractdetails4.section.ContractDetails4SectionSubscription
import control.FixTagChangesSet
import control.Record
import app.logging.StringUtils

class ContractDetails4BondNextOptFragment : ContractDetails4BaseFragment<ContractDetails4SectionSubscription>() {

    private var rootView5: View? = null
    private var nextOptionView: TextView? = null
    /**
     * Last value seen; cleared on every view creation, so the first update after recreation counts
     * as a change and fills the new view.
     */
    private var nextOption: String? = null

    override fun updateRecordView(record: Record, changes: FixTagChangesSet?) {
        val nextOption = BondDataField.NEXT_OPTION.value(record)
        // The cache is updated even when no view exists yet; createContentView clears it, so such
        // a value is applied again once the view is built.
        if (!StringUtils.isEqual(this.nextOption, nextOption)) {
            this.nextOption = nextOption
            val rootView = rootView5
            // Only ever makes the view visible; a null or empty value leaves the view as it was.
            if (rootView != null && StringUtils.isNotEmpty(nextOption)) {
                nextOptionView?.text = nextOption
                BaseUIUtil.setVisibleOrGone(rootView, true)
            }
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.contract_details_4_bond_next_option, container, false)
        nextOptionView = view.findViewById(R.id.text_next_option_value)
        // Starts hidden so the section takes no space until a value arrives.
        BaseUIUtil.setVisibleOrGone(view, false)
        nextOption = null
        rootView5 = view
        return view
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsData, vararg extraData: Any?): ContractDetails4SectionSubscription {
        return ContractDetails4SectionSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    override fun getFragmentName(): String = "ContractDetails4BondNextOptFragment"
}
