/*
 * Builds the contract details icon bar from a Record and hands the items to a
 * QuoteInfoPermissionBarAdapter. The items are an exchange location icon, a non-tradable warning
 * and one icon for each visible quote info permission. refresh and updateItems rebuild the whole
 * list on the UI thread, and each rebuild also chooses the layout manager and sets the holder's
 * visibility. When isLimited is set, the location icon, the warning and the empty-list fallback
 * are skipped, and only permissions that show order entry are kept.
 */
package atws.activity.contractdetails.quoteinfopermission

import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.logging.StringUtils
import app.nav.AppFacade
import app.quoteinfo.ui.QuoteInfoPermissions
import atws.activity.contractdetails.TradingPermissionUtils
import atws.app.R
import atws.shared.sydalio.ColumnIconRegistry
import atws.shared.util.BaseUIUtil
import control.Record
import quote.permission.QuoteInfoPermissionBarAdapter
import quote.permission.QuoteInfoPermissionBarItem

/** Used on Contract Details page. */
internal class QuoteInfoPermissionView(
    private val view: View, record: Record, hasMarketDataLine: Boolean, private val isLimited: Boolean
) {

    private val recyclerView: RecyclerView = view.findViewById(R.id.rvQuoteInfoAndPermission)
    private val barHolder: ViewGroup = view.findViewById(R.id.quote_info_and_permission_bar_holder)
    /**
     * Four columns, used once there are four or more icons.
     */
    private val gridLayoutManager: GridLayoutManager = GridLayoutManager(view.context, 4, RecyclerView.VERTICAL, false)
    private val linearLayoutManager: LinearLayoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
    private val adapter: QuoteInfoPermissionBarAdapter

    init {
        // The listener captures the constructor's record, so the dialog uses that record even
        // after refresh is given a different one.
        barHolder.setOnClickListener { showPermissionDialog(record, hasMarketDataLine, it) }
        adapter = QuoteInfoPermissionBarAdapter()
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = gridLayoutManager
    }

    fun refresh(record: Record) {
        updateItems(record)
    }

    fun updateItems(record: Record, isLoadingOrDelayed: Boolean = false) {
        // The rebuild is posted to the UI thread because it touches views and the adapter.
        BaseUIUtil.runOnUiThread {
            populateItems(record, isLoadingOrDelayed)
        }
    }

    private fun populateItems(record: Record, isLoadingOrDelayed: Boolean) {
        val items = ArrayList<QuoteInfoPermissionBarItem>()

        if (!isLimited) {
            val exchangeLocation = record.exchangeLocationIcon()
            if (StringUtils.isNotEmpty(exchangeLocation)) {
                recyclerView.context.let {
                    val location = ColumnIconRegistry.getDrawable(it, exchangeLocation)
                    // The location item is added only when the registry can resolve its icon now,
                    // and the item holds the URL rather than the drawable.
                    if (location != null) {
                        items.add(QuoteInfoPermissionBarItem("exchange_location_icon", null, exchangeLocation))
                    }
                }
            }

            if (TradingPermissionUtils.hasRestrictionReasons(record)) {
                items.add(QuoteInfoPermissionBarItem("non_tradeable_warning_icon", R.drawable.ic_not_tradable, null))
            }
        }

        val permissionIds = record.quoteInfoPermissionIds()
        if (permissionIds != null) {
            val permissions = permissionIds
                .filterNotNull()
                .mapNotNull {
                    // Null ids are dropped first. A permission is then kept only if it has a
                    // descriptor, is not hidden from the bar and has an icon drawable; in limited
                    // mode it must also show order entry.
                    val permission = QuoteInfoPermissions.getInstance()?.getDescriptor(it)
                    if (permission != null &&
                        !permission.isHiddenFromBar &&
                        permission.getIconDrawable(recyclerView.context) != null &&
                        (!isLimited || permission.showsOrderEntry())
                    ) {
                        QuoteInfoPermissionBarItem(it, null, permission.getIconUrl(view.context))
                    } else {
                        null
                    }
                }

            items.addAll(permissions)
        }

        // An empty bar that is not loading gets a single info icon so that the bar is still shown.
        if (!isLoadingOrDelayed && items.isEmpty() && !isLimited) {
            items.add(QuoteInfoPermissionBarItem("info_icon", R.drawable.info_vec, null))
        }

        // The bar is hidden while loading or delayed, even when items exist, and whenever the list
        // is empty.
        barHolder.isVisible = !isLoadingOrDelayed && items.isNotEmpty()
        // For example, 3 items form one horizontal row, while 5 items use the grid as a row of 4
        // and a row of 1.
        recyclerView.layoutManager = if (items.size < 4) linearLayoutManager else gridLayoutManager
        adapter.submitList(items)
    }

    fun setRecyclerViewVisible(visible: Boolean) {
        BaseUIUtil.setVisibleOrGoneAll(visible, recyclerView)
    }

    companion object {
        /**
         * Exposed to Java as a static field.
         */
        @JvmField
        val defaultSpacing = FlagSet(MarketDataField.tag472, MarketDataField.tag476)

        private fun showPermissionDialog(record: Record, hasMarketDataLine: Boolean, v: View) {
            val topActivity = AppFacade.getTopActivity()
            if (topActivity != null && topActivity is FragmentActivity) {
                val manager = topActivity.supportFragmentManager
                // The tag check stops repeated taps from opening several sheets.
                if (manager.findFragmentByTag("QuoteInfoPermissionBottomSheetDialogFragment") == null) {
                    val permissionsFragment = QuoteInfoPermissionBottomSheetDialogFragment.create(record, hasMarketDataLine)
                    permissionsFragment.show(manager, "QuoteInfoPermissionBottomSheetDialogFragment")
                }
            }
        }
    }
}
