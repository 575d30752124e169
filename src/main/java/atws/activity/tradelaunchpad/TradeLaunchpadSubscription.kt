/*
 * Extends the portfolio subscription for the trade launchpad: besides the recent records, it feeds
 * portfolio totals, trade links and a fallback list of most active contracts to a bound
 * TwsTradeLaunchpadFragment. onSubscribe registers the totals listener, loads the most active list
 * when getRecords(this) is empty, and requests trade links. onUnsubscribe undoes the listener and
 * the record subscriptions before calling super. The most active list is filled from a volume
 * request, capped at five, subscribed, and then shown. Every fragment callback checks for
 * TwsTradeLaunchpadFragment, so any other host is ignored.
 */
package atws.activity.tradelaunchpad

import app.contracts.VolumeSideRequest
import app.contracts.ComboContract
import app.contracts.ContractOpener
import app.logging.StringUtils
import atws.activity.base.BaseFragmentHost
import atws.activity.portfolio.PortfolioSubscription
import atws.activity.portfolio.PortfolioTotalsManager
import atws.impact.search.ContractsJsonHandler
import atws.impact.search.MostActiveOptionsSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import control.Control
import control.AllowedFeatures
import control.Record
import links.LinkAvailabilityListener
import links.LinkInfo
import links.LinkType
import app.impact.icons.MarketDataField
import app.impact.icons.FlagSet
import permissions.PermissionChecker
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter

class TradeLaunchpadSubscription(key: BaseSubscription.SubscriptionKey) : PortfolioSubscription(key) {

    // Most active contracts, shown while there is nothing recently viewed
    private val mostActiveRecords: MutableList<Record> = ArrayList<Record>()

    /**
     * Partition updates are moved to the UI thread and passed to updatePnl. The visibility
     * callback only defers to the interface default.
     */
    private val portfolioTotalsListener: PortfolioTotalsManager.PortfolioTotalsListener =
        object : PortfolioTotalsManager.PortfolioTotalsListener {

            override fun onPartitionUpdated(partition: Partition) {
                BaseTwsPlatform.runOnUiThread {
                    val fragment = getFragment() as? TwsTradeLaunchpadFragment
                    fragment?.updatePnl(partition)
                }
            }

            override fun onVisibilityUpdated(visible: Boolean) {
               super.onVisibilityUpdated(visible)
            }
        }

    /**
     * Returns the live mostActiveRecords list itself when the portfolio has no recent records.
     */
    override fun recentList(): List<Record> {
        val records = super.recentList()
        return records.ifEmpty { mostActiveRecords }
    }

    private val linksListener : LinkAvailabilityListener = object : LinkAvailabilityListener {
        override fun onLinks(linksMap: MutableMap<String, MutableList<LinkInfo>>) {
            // The links come on the connection's thread; the toolbox is rebuilt on the main thread.
            postToMain { (getFragment() as? TwsTradeLaunchpadFragment)?.rebuildToolbox() }
        }

        override fun onError(message: String?) {
            logger().dispatchInfo(".onSubscribe Failed to get links for ${LinkType.TRADE}. Reason: ${StringUtils.notNull(message)}")
        }
    }

    /**
     * Checks super.recentList() rather than the override, so the most active fallback never counts
     * as recently viewed.
     */
    override fun onRecordsChanged() {
        val fragment = getFragment()
        if (fragment is TwsTradeLaunchpadFragment) {
            val recList = super.recentList()
            if (recList.isNotEmpty()) {
                fragment.showRecentlyViewed()
            } else {
                fragment.showMostActive()
            }
        }
    }

    /**
     * A request is sent only while the list is empty; otherwise the kept records are just
     * subscribed again.
     */
    fun loadRecentRecords() {
        if (mostActiveRecords.isEmpty()) {
            val request = VolumeSideRequest.createVolumeSide()
            val handler = ContractsJsonHandler(object : ContractsJsonHandler.ContractsListener {
                override fun onContracts(instruments: ArrayList<MostActiveOptionsSubscription.InstrumentInfo>) {
                    // The list is filled and subscribed inside postToMain, and the fragment is
                    // told to show it only afterwards.
                    postToMain {
                        for (instrument in instruments) {
                            val info = instrument
                            // At most five most active contracts are kept
                            if (mostActiveRecords.size < 5) {
                                val contract = ComboContract(info.getConidEx())
                                val record = Control.instance().getRecord(contract)
                                mostActiveRecords.add(record)
                            }
                        }

                        filterSubscribedRecords()
                        val fragment = getFragment()
                        if (fragment is TwsTradeLaunchpadFragment) {
                            fragment.showMostActive()
                        }
                    }
                }
                // Errors are dropped, which leaves the list empty so a later call sends the
                // request again.
                override fun onError(msg: String?) {}
            })
            Control.instance().sendMessage(request, handler)
        } else {
            filterSubscribedRecords()
        }
    }

    /**
     * Each record is subscribed with recordListener, and only those for which subscribe returns
     * true go to submitRecords.
     */
    fun filterSubscribedRecords() {
        val listener = recordListener
        val list = ArrayList<Record>()
        for (record in mostActiveRecords) {
            if (record.subscribe(listener, true)) {
                list.add(record)
            }
        }
        submitRecords(list)
    }

    /**
     * Mirrors filterSubscribedRecords, keeping only the records whose unsubscribe returns true.
     */
    fun filterUnsubscribedRecords() {
        val listener = recordListener
        val list = ArrayList<Record>()
        for (record in mostActiveRecords) {
            if (record.unsubscribe(listener, true)) {
                list.add(record)
            }
        }
        submitRecords(list)
    }

    /**
     * Pushes the last known partition at once, so the totals show before the next update arrives.
     * Nothing is pushed when there is none yet.
     */
    override fun onFragmentBind(fragment: BaseFragmentHost) {
        super.onFragmentBind(fragment)
        if (fragment is TwsTradeLaunchpadFragment) {
            val data = PortfolioTotalsManager.getLastPartition()
            if (data != null) {
                fragment.updatePnl(data)
            }
        }
    }

    override fun onSubscribe() {
        super.onSubscribe()

        PortfolioTotalsManager.addListener(portfolioTotalsListener,
            PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_TRADE_FLAGS)

        if (getFragment() is TwsTradeLaunchpadFragment && getRecords(this).isEmpty()) {
            loadRecentRecords()
        }

        PermissionChecker.requestLinks(LinkType.TRADE, linksListener)
    }

    /**
     * The totals listener is removed and the most active records are unsubscribed before the base
     * class tears down.
     */
    override fun onUnsubscribe() {
        PortfolioTotalsManager.removeListener(portfolioTotalsListener)
        filterUnsubscribedRecords()
        super.onUnsubscribe()
    }

    override fun getScreenName() = "TwsTradeLaunchpadSubscription"

    /**
     * Extends the inherited columns with the launchpad quote field and the contract opener
     * features. The futures spread quote is added only when AllowedFeatures permits it.
     */
    override fun createColumns(): FlagSet {
        val columns = super.createColumns()
        columns.addFlag(MarketDataField.LAUNCHPAD_QUOTE)
        columns.merge(ContractOpener.createFeatures())
        if (AllowedFeatures.isQd4FutSpreadsAllowed()) {
            columns.addFlag(MarketDataField.FUT_SPREAD_QUOTE)
        }
        return columns
    }
}
