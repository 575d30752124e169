/*
 * Requests a contract clarification for the record and shows it through
 * ContractClarificationUILogic in the clarification container. The origin of the request depends
 * on where this section sits and on whether a position is held; any other combination resets the
 * logic instead. The logic object exists from createContentView until clearRootView, and its
 * pending work is flushed before it is dropped.
 */
package atws.impact.contractdetails3.sections

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.app.R
import atws.impact.contractdetails3.config.ContractDetails3SectionDescriptor.SectionPosition
import atws.shared.activity.base.BaseSubscription
import atws.shared.crypto.ContractClarificationUILogic
import control.Record
import crypto.ContractClarificationOrigin
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import portfolio.PositionUtils
import utils.BaseUtils

class ContractDetails3ClarificationFragment : BaseContractDetailsFragment<BaseSubscription>() {

    var clarificationLogic: ContractClarificationUILogic? = null

    override fun getRowFlags() = FlagSet(MarketDataField.CONTRACT_CLARIFICATION)

    override fun getLogName() = "ContractDetails3ClarificationFragment"

    override fun setRecord2(record: Record) {
        val conid471 = record.contractClarification()
        // A position counts as held only when the position value is a non-zero number.
        val hasPosition = PositionUtils.isNonZeroNumber(record.position())
        val descriptor = sectionConfig?.sectionPosition
        val origin = resolveOrigin(hasPosition, descriptor)
        // A request needs both a clarification id and an origin; otherwise any earlier
        // clarification state is reset.
        if (BaseUtils.isNotNull(conid471) && origin != null) {
            clarificationLogic?.requestClarification(conid471!!, origin)
        } else {
            clarificationLogic?.reset()
        }
    }

    /**
     * Example: no position in the MAIN section gives CONTRACT, a position in BOTTOM_SHEET gives
     * POSITION, and a position in MAIN or a null descriptor gives null.
     */
    fun resolveOrigin(
        hasPosition: Boolean,
        descriptor: SectionPosition?
    ): ContractClarificationOrigin? = when {
        !hasPosition && descriptor == SectionPosition.MAIN -> ContractClarificationOrigin.CONTRACT
        hasPosition && descriptor == SectionPosition.BOTTOM_SHEET -> ContractClarificationOrigin.POSITION
        else -> null
    }

    override fun createContentView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = super.createContentView(layoutInflater, viewGroup, savedInstanceState)
        // Built on the root returned by super, so that layout must contain the clarification
        // container id.
        clarificationLogic = ContractClarificationUILogic(root, R.id.cd_contract_clarification_container)
        return root
    }

    override fun clearRootView() {
        clarificationLogic?.flushPending()
        clarificationLogic = null
        super.clearRootView()
    }
}
