package atws.impact.search.scanner

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.contracts.SecurityType
import atws.app.R
import resources.StringResources

/**
 * The pages under the search field of the impact contract search: the quote suggestions first,
 * then, when the search is not for derivatives, one scanner page per scanner type.
 */
class QuoteListAndScannerFragmentAdapter(
    private val activity: FragmentActivity,
    private val resultExpected: Boolean,
    requiredSecType: SecurityType?,
    private val showRecentTitle: Boolean
) : FragmentStateAdapter(activity) {

    private val scannerTypes: List<ScannerType> =
        if (SecurityType.isNullOrUnknown(requiredSecType)) ScannerType.entries.toList() else emptyList()

    override fun getItemCount(): Int = 1 + scannerTypes.size

    override fun createFragment(position: Int): Fragment =
        if (position == 0) {
            ImpactQuoteListContainerFragment().apply {
                arguments = this@QuoteListAndScannerFragmentAdapter.activity.intent.extras?.let { android.os.Bundle(it) } ?: android.os.Bundle()
            }
        } else {
            ScannerFiltersFragment.createFragment(scannerTypes[position - 1], resultExpected, false)
        }

    fun getTabTitle(position: Int): String =
        if (position == 0) {
            StringResources.getString(if (showRecentTitle) R.string.RECENTLY_VIEWED else R.string.IMPACT_SEARCH_HEADER_WATCH)
        } else {
            StringResources.getString(scannerTypes[position - 1].m_titleStringId)
        }

    /**
     * The page of the scanner type; the suggestions page when there is none.
     */
    fun getPositionOf(type: ScannerType?): Int {
        val index = if (type != null) scannerTypes.indexOf(type) else -1
        return if (index >= 0) index + 1 else 0
    }
}
