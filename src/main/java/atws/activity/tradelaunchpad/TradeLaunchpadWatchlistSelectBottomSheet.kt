/*
 * A bottom sheet that lists the local watchlists and highlights the one currently selected.
 * Tapping a row stores its name as selectedPage in the user settings. It then posts a
 * "WATCHLIST_SELECT" result, carrying the name under "WATCHLIST_NAME", to parentFragmentManager
 * and dismisses the sheet. The quotes fragment listens for that key on its child fragment manager.
 */
package atws.activity.tradelaunchpad

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.activity.quotes.QuotePageType
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import atws.shared.persistent.LocalWatchlist as WatchlistRecord
import app.logging.StringUtils
import utils.inflateView

class TradeLaunchpadWatchlistSelectBottomSheet : TwsBottomSheetDialogFragment() {

    companion object {
        private const val RESULT_KEY = "WATCHLIST_SELECT"
        private const val RESULT_NAME = "WATCHLIST_NAME"
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.tws_trade_launchpad_watchlist_select_bottom_sheet, container, false)
        setupWatchlists(root)
        return root
    }

    override fun getSubscriptionName() = "TradeLaunchpadWatchlistSelectBottomSheet"

    /**
     * With no watchlists no adapter is set, so the list stays empty. With a null stored selection,
     * the first watchlist's name is used for highlighting only and is not saved.
     */
    fun setupWatchlists(root: View) {
        val items = root.findViewById<RecyclerView>(R.id.recycler)
        val watchLists = WatchlistToCcpStorageMgr.getLocalWatchlists(QuotePageType.WATCHLIST)
        var watchlistName = UserPersistentStorage.getSettings()?.selectedPage
        if (watchLists.size > 0) {
            // Without a stored selection the first watchlist counts as selected
            if (watchlistName == null) {
                watchlistName = watchLists[0].name
            }
            val adapter = WatchlistAdapter(watchLists, watchlistName!!)
            items.adapter = adapter
        }
    }

    inner class WatchlistAdapter(
        private val watchlists: List<WatchlistRecord>,
        private val selectedPage: String,
    ): RecyclerView.Adapter<WatchlistViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WatchlistViewHolder {
            return WatchlistViewHolder(parent.inflateView(R.layout.tws_trade_launchpad_watchlist_item))
        }

        override fun getItemCount() = watchlists.size

        override fun onBindViewHolder(holder: WatchlistViewHolder, position: Int) {
            val watchlist = watchlists[position]
            val selected = StringUtils.equals(watchlist.name, selectedPage)
            holder.bind(watchlist, selected)
        }
    }

    inner class WatchlistViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {

        private val textView: TextView = view.findViewById(R.id.text)
        /**
         * Both colors are resolved once per holder, not on every bind.
         */
        private val selectedColor = BaseUIUtil.getHighlightColor(view)
        private val normalColor = BaseUIUtil.getThemeColor(view.context, R.attr.primary_text)

        /**
         * The selection is saved to the settings before the result is posted, so the listener's
         * reload runs after the new page is stored.
         */
        private fun selectWatchlist(watchlistData: WatchlistRecord, view: View) {
            val watchlistName = watchlistData.name
            UserPersistentStorage.getSettings()?.selectedPage = watchlistName
            parentFragmentManager.setFragmentResult(RESULT_KEY, bundleOf(RESULT_NAME to watchlistName))
            dismiss()
        }

        fun bind(watchlistData: WatchlistRecord, selected: Boolean) {
            textView.text = watchlistData.name
            textView.setTextColor(if (selected) selectedColor else normalColor)
            // The listener is set again on every bind, so a recycled holder always acts on the
            // watchlist it currently shows.
            itemView.setOnClickListener { selectWatchlist(watchlistData, it) }
        }
    }
}
