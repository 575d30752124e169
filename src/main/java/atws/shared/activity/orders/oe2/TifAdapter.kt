/*
 * Lists the time-in-force choices, gives each kind its own holder class, and shares one
 * market-hours session across all rows. The view type is the TIF id, so onCreateViewHolder maps
 * DAY to a record holder, GTD to an expiry holder, FOK and IOC to a simple holder and any other id
 * to an hours holder. A tab change in any hours row reaches the adapter's listener. The listener
 * stores the session, forwards it to the outside callback set through setCallback, and rebinds the
 * visible rows. updateHours does the same refresh when the enabled sessions change from outside.
 * Rows that have a record append a close time computed for the chosen session.
 */
package atws.shared.activity.orders.oe2

import android.view.View
import android.view.ViewGroup
import atws.shared.activity.orders.CloseTimeLabel
import com.google.android.material.tabs.TabLayout
import control.Record
import java.text.SimpleDateFormat
import java.util.Date
import app.locale.LanguageManager
import orders.OrderRulesResponse
import app.resources.LayoutIds
import app.resources.ViewIds
import resources.StringResources

internal class TifAdapter(private val m_orderRules: OrderRulesResponse, private val record: Record?): SelectableItemAdapter<TifType, TifAdapter.TifBaseViewHolder>() {

    /**
     * The date is formatted once, when the adapter is created, as an abbreviated month and day in
     * the app locale (for example "Mar 5"). Only the DAY row uses it.
     */
    private val m_formattedDate = SimpleDateFormat("MMM d", LanguageManager.getAppLocale()).format(Date())
    /**
     * This is the session shared by all rows. It stays null until updateHours or a tab selection
     * sets it.
     */
    private var marketHours: MarketHours? = null
    /**
     * These are the sessions the caller enabled. The hours selector appears only when this list
     * holds both REGULAR and EXTENDED.
     */
    private var hoursList: List<MarketHours>? = null
    private var callback: MarketHoursCallback? = null

    /**
     * The selection is stored before refreshHolders runs, so the rebound rows read the new
     * session.
     */
    private val marketHoursListener = object : MarketHoursCallback {
        override fun onMarketHoursSelected(hours: MarketHours) {
            marketHours = hours
            callback?.onMarketHoursSelected(hours)
            refreshHolders()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Using the TIF id as the view type keeps a separate holder pool per TIF kind.
        // TifType.fromId turns it back into the kind in onCreateViewHolder.
        return getItem(position).tifId
    }

    override fun onBindViewHolder(holder: TifBaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val tifType = getItem(position)
        // Record and expiry holders extend TifHoursViewHolder, so this check sends all three down
        // the overload that also takes the session list.
        if (holder is TifHoursViewHolder) {
            holder.bindOrder(tifType, m_formattedDate, m_orderRules, marketHours, hoursList, record)
        } else {
            holder.bindOrder(tifType, m_formattedDate, m_orderRules, record, marketHours)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TifBaseViewHolder {
        return when (TifType.fromId(viewType)) {
            TifType.DAY -> TifRecordViewHolder(parent, this, marketHoursListener)
            TifType.GTD -> TifExpiryViewHolder(parent, this, marketHoursListener)
            TifType.FOK, TifType.IOC -> TifSimpleViewHolder(parent, this)
            else -> TifHoursViewHolder(parent, this, marketHoursListener)
        }
    }

    /**
     * Rebinds only the rows that currently have a holder. findViewHolderForAdapterPosition gives
     * null for rows off screen, and those pick up the current state on their next
     * onBindViewHolder.
     */
    fun refreshHolders() {
        for (recyclerView in attachedRecyclerViews) {
            val lastIndex = itemCount - 1
            if (lastIndex >= 0) {
                for (i in 0..lastIndex) {
                    val holder = recyclerView.findViewHolderForAdapterPosition(i)
                    val tifType = getItem(i)
                    // Record and expiry holders are subclasses of TifHoursViewHolder, so they must
                    // be tested before it. Otherwise they would fall into the generic branch.
                    if (holder is TifRecordViewHolder) {
                        holder.bindOrder(tifType, m_formattedDate, m_orderRules, marketHours, hoursList, record)
                    } else if (holder is TifExpiryViewHolder) {
                        // The expiry row only updates its selector, which keeps its expiry text
                        // and avoids overwriting it with close-time text.
                        holder.setHours(marketHours)
                    } else if (holder is TifHoursViewHolder) {
                        holder.setHours(marketHours)
                        holder.bindRecord(record, tifType, marketHours)
                    }
                }
            }
        }
    }

    /**
     * Rows use tif_item unless a subclass passes another layout, as the hours holders do with
     * tif_hours_item.
     */
    abstract class TifBaseViewHolder(parent: ViewGroup, adapter: TifAdapter, layoutId: Int = LayoutIds.tif_item): SelectableItemViewHolder<TifType>(parent, adapter, layoutId) {

        open fun bindOrder(tifType: TifType, formattedDate: String, orderRules: OrderRulesResponse, record: Record?, hours: MarketHours?) {
            super.bindItem(tifType)
            updateContentDescription()
            bindRecord(record, tifType, hours)
        }

        /**
         * If there is no record, or no close time comes back, the text stays as bindItem left it.
         * The session counts as extended only when hours is EXTENDED, so null, REGULAR and
         * OVERNIGHT are all treated as not extended.
         */
        open fun bindRecord(record: Record?, tifType: TifType, hours: MarketHours?) {
            if (record != null) {
                val time = CloseTimeLabel.buildCloseTimeText(record, TifType.toOrderDestination(tifType).timeInForce(), hours == MarketHours.EXTENDED)
                if (time != null) {
                    descriptionView.text = describeItem(tifType) + System.lineSeparator() + time
                }
            }
        }
    }

    open class TifHoursViewHolder(parent: ViewGroup, adapter: TifAdapter, callback: MarketHoursCallback):
            TifBaseViewHolder(parent, adapter, LayoutIds.tif_hours_item) {

        /**
         * Tab 0 stands for the regular session and tab 1 for the extended one.
         */
        private val m_hoursSelector = itemView.findViewById<TabLayout>(ViewIds.hours_selector)

        private var hours: MarketHours? = null
        private var hoursList: List<MarketHours>? = null

        init {
            m_hoursSelector.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Any tab other than position 1, including a null tab, is reported as REGULAR.
                    callback.onMarketHoursSelected(if (tab?.position == 1) MarketHours.EXTENDED else MarketHours.REGULAR)
                }
                override fun onTabUnselected(tab: TabLayout.Tab?) {}
                override fun onTabReselected(tab: TabLayout.Tab?) {}
            })
        }

        /**
         * updateSelector reads itemView.isActivated, so it is rerun whenever the selection state
         * changes, to show or hide the tabs.
         */
        override fun setSelectedState(selected: Boolean) {
            super.setSelectedState(selected)
            updateSelector()
        }

        open fun bindOrder(tifType: TifType, formattedDate: String, orderRules: OrderRulesResponse, marketHours: MarketHours?, hoursList: List<MarketHours>?, record: Record?) {
            super.bindOrder(tifType, formattedDate, orderRules, record, marketHours)
            // The session and list are stored after the base bind, and updateSelector runs last so
            // it sees both.
            this.hours = marketHours
            this.hoursList = hoursList
            updateSelector()
        }

        // The regular/extended switch is only offered on the selected row when both sessions are available
        private fun updateSelector() {
            // For example, an activated row with hours REGULAR and the list [REGULAR, EXTENDED,
            // OVERNIGHT] shows the tabs with tab 0 selected. The list [REGULAR] hides them, and so
            // does hours OVERNIGHT.
            if (itemView.isActivated && hours != null && hoursList != null && hoursList?.containsAll(setOf(MarketHours.REGULAR, MarketHours.EXTENDED)) == true && hours != MarketHours.OVERNIGHT) {
                m_hoursSelector.visibility = View.VISIBLE
                m_hoursSelector.selectTab(m_hoursSelector.getTabAt(if (hours == MarketHours.EXTENDED) 1 else 0))
            } else {
                m_hoursSelector.visibility = View.GONE
            }
        }

        /**
         * Changes only the selector. The description text is not rebuilt here.
         */
        fun setHours(hours: MarketHours?) {
            this.hours = hours
            updateSelector()
        }
    }

    class TifRecordViewHolder(parent: ViewGroup, adapter: TifAdapter, callback: MarketHoursCallback):
            TifHoursViewHolder(parent, adapter, callback) {

        override fun bindOrder(tifType: TifType, formattedDate: String, orderRules: OrderRulesResponse, marketHours: MarketHours?, hoursList: List<MarketHours>?, record: Record?) {
            super.bindOrder(tifType, formattedDate, orderRules, marketHours, hoursList, record)
            // The DAY row replaces the text written by the base bind with the date-filled
            // description plus the close time.
            bindRecord(record, tifType, marketHours, formattedDate)
        }

        fun bindRecord(record: Record?, tifType: TifType, marketHours: MarketHours?, formattedDate: String) {
            // With a null record, the builder is discarded and the text stays as the earlier bind
            // set it.
            val builder = StringBuilder(StringResources.getString(tifType.descriptionResource, formattedDate))
            if (record != null) {
                val time = CloseTimeLabel.buildCloseTimeText(record, TifType.toOrderDestination(tifType).timeInForce(), marketHours == MarketHours.EXTENDED)
                if (time != null) {
                    builder.append(System.lineSeparator())
                    builder.append(time)
                }
                descriptionView.text = builder.toString()
            }
        }
    }

    class TifSimpleViewHolder(parent: ViewGroup, adapter: TifAdapter): TifBaseViewHolder(parent, adapter) {
        override fun bindOrder(tifType: TifType, formattedDate: String, orderRules: OrderRulesResponse, record: Record?, hours: MarketHours?) {
            super.bindOrder(tifType, formattedDate, orderRules, record, hours)
        }
    }

    class TifExpiryViewHolder(parent: ViewGroup, adapter: TifAdapter, callback: MarketHoursCallback):
            TifHoursViewHolder(parent, adapter, callback) {

        override fun bindOrder(tifType: TifType, formattedDate: String, orderRules: OrderRulesResponse, marketHours: MarketHours?, hoursList: List<MarketHours>?, record: Record?) {
            super.bindOrder(tifType, formattedDate, orderRules, marketHours, hoursList, record)
            // The expiry text is filled from orderRules.ruleData?.pax, or an empty string when
            // that is null. It replaces any close-time text set by the base bind.
            descriptionView.text = StringResources.getString(tifType.descriptionResource, orderRules.ruleData?.pax ?: "")
        }
    }

    fun setCallback(callback: MarketHoursCallback) {
        this.callback = callback
    }

    /**
     * A requested session that is not in the enabled list, including null, falls back to REGULAR.
     * For example, EXTENDED with [REGULAR] becomes REGULAR. The outside callback is not notified
     * here.
     */
    fun updateHours(hours: MarketHours?, enabledMarketHours: List<MarketHours>) {
        hoursList = enabledMarketHours
        marketHours = if (!enabledMarketHours.contains(hours)) MarketHours.REGULAR else hours
        refreshHolders()
    }

    interface MarketHoursCallback {
        fun onMarketHoursSelected(selection: MarketHours)
    }
}
