/*
 * Helper for a quotes fragment that reads its arguments to find or create the data subscription,
 * decide whether to finish the activity and switch company logos on. While subscribed, logo
 * downloads redraw the table; subscribeLogos adds the listener only when logos are shown, while
 * unsubscribeLogos always removes it.
 */
package app.quotes

import androidx.recyclerview.widget.RecyclerView
import app.quotes2.QuotesTableRow
import atws.activity.quotes.BaseQuotesFragment
import atws.shared.logos.CompanyLogoManager
import control.Control
import ixrivik.BaseRemoteFileDownloader
import quotes.QuotesAdapter

class QuotesLogoController(private val m_fragment: BaseQuotesFragment<*>) {

    /**
     * Any download callback redraws every row.
     */
    private val logoListener = BaseRemoteFileDownloader.DownloadListener2 { _, _ -> m_fragment.adapter?.notifyDataSetChanged() }
    var showLogos = false
        private set

    /**
     * Reuses an existing subscription or builds one with the layout id; either way its state is
     * saved into the fragment arguments.
     */
    fun getOrCreateFragment(): QuotesDataSource =
        (m_fragment.findSubscription() as QuotesDataSource? ?: QuotesDataSource(
            m_fragment.subscriptionCallbacks,
            m_fragment.arguments?.getString(ARG_LAYOUT_ID)))
            .also { it.saveInstanceState(m_fragment.arguments) }

    fun finishIfNotKept() {
        val shouldKeep = m_fragment.requireArguments().getBoolean(KEEP_ACTIVITY, false)
        if (!shouldKeep) {
            m_fragment.activity?.finish()
        }
    }

    fun invokeForRow(pos: Int, adapter: RecyclerView.Adapter<*>, function: (Int, RecyclerView.Adapter<*>) -> Unit) {
        val row = (adapter as QuotesAdapter).sortedRow(pos) as QuotesTableRow? ?: return
        // The callback runs when portfolio settings are off or the row is not selectable; a
        // missing row at pos is skipped.
        if (!Control.getInstance().authStore.portfolioSettings || !row.isSelectable) {
            function(pos, adapter)
        }
    }

    fun subscribeLogos() {
        showLogos = m_fragment.requireArguments().getBoolean(SHOW_LOGOS_TAG)
        if (showLogos) {
            CompanyLogoManager.getInstance().addListener(logoListener)
        }
    }

    fun unsubscribeLogos() {
        CompanyLogoManager.getInstance().removeListener(logoListener)
    }

    companion object {
        private const val ARG_LAYOUT_ID = "atws.layout_id"
        private const val KEEP_ACTIVITY = "atws.quotes.KEEP_ACTIVITY"
        private const val SHOW_LOGOS_TAG = "atws.show_logos"
    }
}
