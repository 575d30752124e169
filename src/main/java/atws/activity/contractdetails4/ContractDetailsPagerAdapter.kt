/*
 * Supplies the pages of the contract details pager, one ContractDetailsFragment4 for each page.
 * Contracts come from a cache in RecordUiUtils, keyed by the intent counter extra. When contract
 * paging is allowed there is a page for each cached contract, or a single page with no cache;
 * otherwise there is always one page showing the requested contract. Each page's arguments carry
 * its contract, conid exchange, legs position and carousel index, and a preselected tab id reaches
 * only the first fragment created.
 */
package atws.activity.contractdetails4

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import atws.activity.contractdetails4.components.ContractDetails4PagerFullAdapter
import atws.shared.util.RecordUiUtils
import control.AllowedFeatures
import app.contract.selection.ContractSelectedParcelable

class ContractDetailsPagerAdapter(
    m_activity: ContractDetailsActivity4,
    private val m_extras: Bundle
) : ContractDetails4PagerFullAdapter(m_activity) {

    /**
     * A missing counter extra looks up Int.MIN_VALUE; a null result means no paging list.
     */
    private val contracts: Array<ContractSelectedParcelable?>? =
        RecordUiUtils.getCachedContractDetails(m_extras.getInt("atws.intent.counter", Int.MIN_VALUE))

    override fun getItemCount(): Int {
        return if (AllowedFeatures.isContractPagingAllowed()) {
            // Paging allowed but no cache still gives one page, built from the single contract in
            // the extras.
            contracts?.size ?: 1
        } else {
            1
        }
    }

    override fun createFragment(position: Int): Fragment {
        val f = ContractDetailsFragment4()
        f.arguments = createPageArguments(position)
        if (m_extras.containsKey("atws.contractdetails4.preSelectTabId")) {
            f.arguments?.putString("atws.contractdetails4.preSelectTabId", m_extras.getString("atws.contractdetails4.preSelectTabId"))
            // Removing the id from the shared extras means later pages open on their own default
            // tab.
            m_extras.remove("atws.contractdetails4.preSelectTabId") // remove for subsequent pages
        }
        return f
    }

    fun createPageArguments(position: Int): Bundle {
        val args = Bundle()
        // The counter is copied to every page; here a missing value defaults to Int.MAX_VALUE.
        args.putInt("atws.intent.counter", m_extras.getInt("atws.intent.counter", Int.MAX_VALUE))
        val contract = if (contracts != null) {
            // With paging the pager position is the cache index; without it the single page shows
            // the cached contract that matches the request.
            val cdPosition =
                if (AllowedFeatures.isContractPagingAllowed()) position
                else findContractIndex()
            // The cast throws if the cached slot at that index is null.
            contracts[cdPosition] as ContractSelectedParcelable
        } else {
            m_extras.getParcelable<ContractSelectedParcelable>("atws.contractdetails.data")
        }
        // Without a contract the page arguments hold only the intent counter.
        if (contract != null) {
            args.putParcelable("atws.contractdetails.data", contract)
            args.putString("atws.activity.conidExchange", contract.conidExchange())
            args.putString("atws.activity.legs.position", contract.toRecord().legsPosition)
            args.putInt("atws.activity.contractdetails4.carousel_idx", position)
        }
        return args
    }

    // index of the cached contract whose conidExch matches the requested contract, 0 if none
    fun findContractIndex(): Int {
        val cdData = m_extras.getParcelable<Parcelable>("atws.contractdetails.data")
        if (cdData != null) {
            val conidExch = (cdData as ContractSelectedParcelable).conidExchange()
            // The first match wins; with no cache or no match the index falls through to 0.
            contracts?.apply {
                for (i in indices) {
                    if ((this[i] as ContractSelectedParcelable).conidExchange() == conidExch) {
                        return i
                    }
                }
            }
        }
        return 0
    }
}
