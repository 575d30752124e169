/*
 * Shows an account summary as a flat RecyclerView list. Each section becomes a section header, its
 * visible data rows and, when it has hidden entries, a show-more row. showSummary rebuilds the
 * whole list and keeps the summary, so that updateSectionRows can later insert or remove one
 * section's hidden rows in place. The row list belongs to the adapter and is mutated here directly
 * before each notify call.
 */
package atws.impact.account.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseActivity
import atws.activity.base.SharedBaseFragment
import atws.app.R
import atws.shared.activity.base.ActivityStateMask
import atws.shared.activity.base.BaseSubscription
import java.util.LinkedList

internal class AccountDetailsFragment : SharedBaseFragment<AccountDetailsSubscription>() {

    /**
     * Last summary given to showSummary; updateSectionRows looks up section indices and hidden
     * entries here, so it has to match the rows the adapter shows.
     */
    private var summary: AccountSummary? = null
    private var recyclerView: RecyclerView? = null

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): AccountDetailsSubscription {
        return AccountDetailsSubscription(key)
    }

    override fun onFragmentVisible() {}

    override fun onCreateGuarded2(bundle: Bundle?) {}

    override fun loggerName() = "AccountDetailsFragment"

    override fun createAccountLogic(): ActivityStateMask? {
        if (activity is BaseActivity) {
            return (activity as BaseActivity).model2
        }
        return null
    }

    override fun hasRightPane() = true

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, bundle: Bundle?): View {
        return inflater.inflate(R.layout.impact_account_details, parent, false)
    }

    override fun onViewReady(view: View, bundle: Bundle?) {
        recyclerView = view.findViewById(R.id.recycler)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        val rows = LinkedList<AccountDetailsItem>()
        rows.add(AccountDetailsItem.HeaderItem())
        recyclerView?.adapter = AccountDetailsAdapter(this, rows)
        // A summary the subscription already holds is shown at once; otherwise only the header row
        // stays until showSummary is called.
        val summary = getOrCreateSubscription().summary
        if (summary != null) {
            showSummary(summary)
        }
    }

    fun getAdapter(): AccountDetailsAdapter? {
        return recyclerView?.adapter as AccountDetailsAdapter?
    }

    fun clearRows() {
        getAdapter()?.clear()
    }

    /**
     * For expand, insertPosition is where the hidden rows go; for collapse, it is the index just
     * after the last hidden row.
     */
    fun updateSectionRows(expand: Boolean, sectionIdx: Int, insertPosition: Int) {
        if (expand) {
            val section = summary?.sections?.get(sectionIdx)
            val hiddenRows = section?.hiddenEntries?.map { entry ->
                AccountDetailsItem.DataRow(entry.name, entry.value, entry.styles,
                        entry.baseCurrency, entry.complianceAnnotate, false)
            } as Collection<AccountDetailsItem>
            getAdapter()?.run {
                rows.addAll(insertPosition, hiddenRows)
                notifyItemRangeInserted(insertPosition, hiddenRows.size)
            }
        } else {
            val hiddenCount = summary?.sections?.get(sectionIdx)?.hiddenEntries?.size
            // With no stored summary, or a section with no hidden entries, there is nothing to
            // remove.
            if (hiddenCount != null && hiddenCount > 0) {
                getAdapter()?.run {
                    // Removes the hiddenCount rows that end just before insertPosition; for
                    // example, 3 hidden entries and insertPosition 10 remove rows 7, 8 and 9.
                    rows.subList(insertPosition - hiddenCount, insertPosition).clear()
                    notifyItemRangeRemoved(insertPosition - hiddenCount, hiddenCount)
                }
            }
        }
    }

    fun showSummary(summary: AccountSummary?) {
        if (summary == null) return
        this.summary = summary
        val rows = LinkedList<AccountDetailsItem>()
        rows.add(AccountDetailsItem.HeaderItem())
        // Example: a section with 2 entries and 1 hidden entry adds a section header, 2 data rows
        // with last false, and a show-more row holding the section's index.
        summary.sections.forEachIndexed { index, section ->
            rows.add(AccountDetailsItem.SectionHeaderItem(section.name))
            val hasHiddenRows = section.hiddenEntries.isNotEmpty()
            // the last row is marked only in sections without a "show more" row
            rows.addAll(section.entries.mapIndexed { idx, entry ->
                AccountDetailsItem.DataRow(entry.name, entry.value, entry.styles,
                        entry.baseCurrency, entry.complianceAnnotate, !hasHiddenRows && idx == section.entries.size - 1)
            })
            if (hasHiddenRows) {
                rows.add(AccountDetailsItem.ShowMoreItem(index))
            }
        }
        // New show-more rows start with expanded false, so sections that were expanded before show
        // as collapsed after a refresh.
        getAdapter()?.rows = rows
        getAdapter()?.notifyDataSetChanged()
    }
}
