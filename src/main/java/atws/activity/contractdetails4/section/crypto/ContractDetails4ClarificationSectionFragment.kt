/*
 * Shows a contract clarification text in a contract details section. Each record update reads the
 * text from the Record and hands it to a ContractClarificationUILogic bound to the inflated view.
 * createContentView creates that UI logic, updateRecordView then resets it or requests the text,
 * and clearRootView flushes and drops it. The origin passed with the text comes from originFor,
 * which weighs whether the record holds a non-zero position against where the section is placed.
 */
package atws.activity.contractdetails4.section.crypto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.crypto.ContractClarificationUILogic
import contractdetails4.section.ContractDetails4SectionSubscription
import control.FixTagChangesSet
import control.Record
import crypto.ContractClarificationOrigin
import portfolio.PositionUtils

/**
 * Contract details section that shows the contract clarification.
 */
class ContractDetails4ClarificationSectionFragment : ContractDetails4BaseFragment<ContractDetails4SectionSubscription>() {

    /**
     * Null before createContentView and after clearRootView, so the safe calls below skip record
     * updates that arrive outside that window.
     */
    private var uiLogic: ContractClarificationUILogic? = null

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.contract_details_4_clarification_section, container, false)
        uiLogic = ContractClarificationUILogic(view, R.id.cd_contract_clarification_container)
        return view
    }

    override fun clearRootView() {
        // Pending work is flushed before the reference is dropped, because the UI logic is
        // discarded right after.
        uiLogic?.flushPending()
        uiLogic = null
        super.clearRootView()
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsViewModel, vararg extraData: Any?): ContractDetails4SectionSubscription {
        // The section descriptor is taken from fragLogic rather than from extraData.
        return ContractDetails4SectionSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    override fun getSubscriptionName(): String = "ContractDetails4ClarificationSectionFragment"

    override fun updateRecordView(record: Record, changes: FixTagChangesSet?) {
        val clarificationText = record.getClarificationText()
        val origin = originFor(
            isPosition = PositionUtils.isNonZeroNumber(record.getPosition()),
            position = sectionLogic.sectionPosition
        )
        // Example: a record with a non-zero position in a MAIN section gives a null origin, so the
        // clarification is reset even when its text is present.
        if (clarificationText.isNullOrBlank() || origin == null) {
            uiLogic?.reset()
        } else {
            uiLogic?.requestFor(clarificationText, origin)
        }
    }

    // Contract clarification is shown in the main section only without a position, in the bottom sheet only with one.
    fun originFor(
        isPosition: Boolean,
        position: ContractDetails4SectionDescriptor.SectionPosition?
    ): ContractClarificationOrigin? {
        if (!isPosition && position == ContractDetails4SectionDescriptor.SectionPosition.MAIN) {
            return ContractClarificationOrigin.CONTRACT
        }
        if (isPosition && position == ContractDetails4SectionDescriptor.SectionPosition.BOTTOM_SHEET) {
            return ContractClarificationOrigin.POSITION
        }
        // Every other combination, including a null section position, yields null.
        return null
    }
}
