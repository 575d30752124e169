/*
 * Shows a record's ASX data in a section that stays hidden until the first record carrying ASX
 * data arrives, and then fills its rows once. createContentView inflates the hidden root,
 * updateRecordView fills and shows it a single time per view, and clearRootView drops the view and
 * resets the flag so that a new view can be filled again.
 */
package atws.activity.contractdetails4.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.activity.contractdetails2.AsxDataSection
import atws.activity.contractdetails4.ContractDetails4BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import control.FixTagChangesSet
import control.Record
import java.util.concurrent.atomic.AtomicBoolean
import contractdetails4.section.ContractDetails4SectionSubscription

class ContractDetails4AsxFragment : ContractDetails4BaseFragment<ContractDetails4SectionSubscription>() {

    /**
     * getAndSet on this flag lets only the first update that has ASX data fill the rows, even when
     * updates race.
     */
    private val dataLoaded = AtomicBoolean(false)

    private var rootView: View? = null

    override fun updateRecordView(record: Record, tags: FixTagChangesSet?) {
        // Updates that arrive before the view exists or after it is cleared are ignored.
        rootView?.let { viewRef ->
            record.asxData?.also {
                if (!dataLoaded.getAndSet(true)) {
                    val container = viewRef.findViewById<ViewGroup>(R.id.container)
                    AsxDataSection.populateAsxFields(layoutInflater, container, R.layout.contract_details_4_asx_data_row, record)
                    BaseUIUtil.setVisibleOrGone(viewRef, true)
                }
            }
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.contract_details_4_asx_section, container, false).also {
            // Kept gone so that an empty section takes no space until ASX data is present.
            BaseUIUtil.setVisibleOrGone(it, false)
            rootView = it
        }
    }

    override fun clearRootView() {
        rootView = null
        // Reset together with the view, so a recreated view is filled again on its next update.
        dataLoaded.set(false)
        super.clearRootView()
    }

    override fun getLogTag(): String = "ContractDetails4AsxFragment"

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsViewModel, vararg extraData: Any?): ContractDetails4SectionSubscription {
        return ContractDetails4SectionSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }
}
