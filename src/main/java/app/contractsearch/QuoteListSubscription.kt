/*
 * A contract query subscription that also tracks one record, looked up by conid. While subscribed,
 * it subscribes that record for DEFAULT_FIELDS through a private ContractProvider. It passes both
 * the initial record and later changes to an attached QuoteListContainerFragment through
 * postRefresh. Subscribing the record happens after the superclass subscribes, and unsubscribing
 * happens before the superclass unsubscribes.
 */
package app.contractsearch

import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import atws.activity.base.BaseFragmentHost
import atws.activity.selectcontract.QuoteListContainerFragment
import atws.impact.search.ImpactQueryContractSubscription
import atws.shared.activity.base.BaseSubscription
import control.Control
import control.ContractProvider
import control.Record

internal class QuoteListSubscription(
    key: BaseSubscription.SubscriptionKey,
    saveSearchQuery: Boolean,
    searchString: String?,
    recordConidString: String?
) : ImpactQueryContractSubscription(key, saveSearchQuery, searchString) {

    /**
     * Resolved once when the object is built. An empty or null conid string leaves it null, which
     * turns off all record handling below.
     */
    val record: Record? =
        if (StringUtils.isNotEmpty(recordConidString)) Control.getInstance().getRecordByConid(recordConidString) else null

    override fun attachFragment(fragment: BaseFragmentHost) {
        super.attachFragment(fragment)
        when {
            record == null -> Unit
            fragment is QuoteListContainerFragment -> {
                fragment.postRefresh(record)
            }
        }
    }

    /**
     * Supplies the requested field set and forwards each record change to the current fragment.
     * Changes are dropped when that fragment is not a QuoteListContainerFragment.
     */
    private val contractProvider = object : ContractProvider {

        override fun getContractInfo(): FlagSet = DEFAULT_FIELDS

        override fun onRecordChanged(record: Record) {
            super.onRecordChanged(record)
            when(val fragment = getFragment()) {
                is QuoteListContainerFragment -> {
                    fragment.postRefresh(record)
                }
            }
        }
    }

    override fun onSubscribe() {
        super.onSubscribe()
        if(record != null) {
            // The record list is sent to Control only when subscribe returns true.
            if(record.subscribe(contractProvider, true)) {
                Control.getInstance().sendRecordsList(listOf(record))
            }
        }
    }

    override fun onUnsubscribe() {
        // The record is detached here, before super.onUnsubscribe runs. The list is resent only
        // when unsubscribe returns true.
        if(record != null) {
            if(record.unsubscribe(contractProvider, true)) {
                Control.getInstance().sendRecordsList(listOf(record))
            }
        }
        super.onUnsubscribe()
    }

    override fun getSubscriptionName(): String = "QuoteListContainerFragmentSubscription"

    companion object {
        private val DEFAULT_FIELDS = FlagSet(
            MarketDataField.tag14
            , MarketDataField.tag18
            , MarketDataField.tag19
            , MarketDataField.tag478
            , MarketDataField.tag470
            , MarketDataField.tag17
            , MarketDataField.tag15
        )
    }
}
