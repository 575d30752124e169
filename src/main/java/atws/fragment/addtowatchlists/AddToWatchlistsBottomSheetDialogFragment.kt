/*
 * Shows a bottom sheet that adds contracts to watchlists, by ticking existing watchlists or by
 * naming a new one. The companion's show methods put the serialized quotes and options into the
 * arguments, and createSubscription turns them into the subscription that holds the state.
 * onViewCreated wires the tabs, page list, name input and save button to that subscription. It
 * collects the subscription's flows only while the view is started. A feedback emission ends the
 * flow: it shows a snackbar, posts the updated watchlist IDs as a fragment result and dismisses
 * the sheet.
 */
package atws.fragment.addtowatchlists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.quote.QuotePersistentItem
import app.selectable.SelectableAdapter
import atws.app.R
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.util.BaseUIUtil
import atws.ui.TwsBottomSheetDialogFragmentWithSubscription
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.launch
import textinput.TextInputConfig
import textinput.TextInputViewHolder

/**
 * Sheet that adds contracts to watchlists: either ticks the existing watchlists that should hold
 * them, or creates a new watchlist by name. The contracts, as serialized persistent items, and the
 * options of the sheet come in the arguments.
 */
class AddToWatchlistsBottomSheetDialogFragment : TwsBottomSheetDialogFragmentWithSubscription<AddToWatchlistsSubscription>() {

    /**
     * Kept on the fragment and attached again to each new RecyclerView in onViewCreated;
     * saveSelectedPages reads the checked rows from its currentList, so that list is the source of
     * truth for what gets saved.
     */
    private val pagesAdapter = SelectableAdapter()

    override fun getSubscriptionName(): String = "AddToWatchlistsBottomSheetDialogFragment"

    override fun createSubscription(subscriptionKey: SubscriptionKey): AddToWatchlistsSubscription {
        // requireArguments throws if the fragment has no arguments; show always sets them. A
        // missing boolean reads as false, except ALLOW_NEW_WATCHLIST_MODE and ALLOW_CREATE, which
        // read as true to match the defaults of show.
        val args = requireArguments()
        // requireNotNull throws IllegalArgumentException if the base class hands in a null key.
        return AddToWatchlistsSubscription(
            requireNotNull(subscriptionKey),
            args.getStringArrayList(ITEMS),
            args.getBoolean(PREFER_EXISTING),
            args.getBoolean(ALLOW_EXISTING_ONLY),
            args.getBoolean(ALLOW_NEW_WATCHLIST_MODE, true),
            args.getBoolean(ONLY_ONE_PAGE),
            args.getString(INITIAL_NAME),
            args.getString(EXCLUDED_PAGE_ID),
            args.getBoolean(ALLOW_CREATE, true),
            args.getBoolean(MULTI_SELECT)
        )
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_add_to_watchlists, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val subscription = subscription()
        val tabs = view.requireViewById<TabLayout>(R.id.add_to_watchlists_tabs)
        val pagesList = view.requireViewById<RecyclerView>(R.id.add_to_watchlists_pages)
        val newWatchlistInput = TextInputViewHolder(view.requireViewById(R.id.textInputViewHolder))
        val progress = view.requireViewById<View>(R.id.add_to_watchlists_progress)
        val saveButton = view.requireViewById<Button>(R.id.add_to_watchlists_save)
        val message = view.requireViewById<TextView>(R.id.add_to_watchlists_message)

        pagesList.layoutManager = LinearLayoutManager(view.context)
        pagesList.adapter = pagesAdapter
        newWatchlistInput.applyConfig(TextInputConfig.createLimitedInput(requireActivity(), { BaseUIUtil.hideKeyboard(newWatchlistInput.editText) }))

        val existingTab = tabs.newTab().setText(R.string.SAVE_TO)
        val newTab = tabs.newTab().setText(R.string.NEW_WATCHLIST)
        tabs.addTab(existingTab)
        tabs.addTab(newTab)
        // Only the tab's view is hidden, so the tab stays in the TabLayout and can still be
        // selected from code.
        if (!subscription.isNewWatchlistMode()) {
            newTab.view.visibility = View.GONE
        }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // A tab click only updates the subscription; the selectedTab collector below then
                // switches the list and input visibility.
                subscription.setSelectedTab(if (tab == newTab) SelectedTab.NEW_WATCHLIST else SelectedTab.EXISTING_WATCHLIST)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // The branch is chosen from the subscription's current tab value when the button is
        // clicked, not from the TabLayout.
        saveButton.setOnClickListener {
            if (subscription.selectedTab.value == SelectedTab.NEW_WATCHLIST) {
                subscription.addWatchlist(newWatchlistInput.inputText())
            } else {
                saveSelectedPages(subscription)
            }
        }

        // Save is disabled while loading, so a second save cannot start before the first one ends.
        launchOnStart {
            subscription.loadingFlow.collect { loading ->
                progress.visibility = if (loading) View.VISIBLE else View.GONE
                saveButton.isEnabled = !loading
            }
        }
        launchOnStart {
            subscription.pagesFlow.collect { pages -> pagesAdapter.submitList(pages) }
        }
        launchOnStart {
            // select() is called only when the wanted tab is not already selected. The listener
            // then fires only on a real change, and a tab set from the subscription's side, such
            // as the preferred one at start, is reflected in the TabLayout.
            subscription.selectedTab.collect { selected ->
                val showNew = selected == SelectedTab.NEW_WATCHLIST
                (if (showNew) newTab else existingTab).takeIf { !it.isSelected }?.select()
                pagesList.visibility = if (showNew) View.GONE else View.VISIBLE
                // The input is disabled as well as hidden when the existing-watchlists tab is
                // shown.
                newWatchlistInput.setEnabled(showNew)
                newWatchlistInput.view.visibility = if (showNew) View.VISIBLE else View.GONE
            }
        }
        launchOnStart {
            // A null name leaves the input as it is, so the user's typed text is not cleared.
            subscription.selectedNameFlow.collect { name ->
                if (name != null) {
                    newWatchlistInput.setText(name)
                }
            }
        }
        launchOnStart {
            // A null label keeps the button's current text.
            subscription.saveLabelFlow.collect { label -> if (label != null) saveButton.text = label }
        }
        launchOnStart {
            // A success clears any earlier input error and shows the text in the message view. A
            // failure shows the text as the name input's error instead.
            subscription.snackBarFlow.collect { snack ->
                if (snack.isSuccess) {
                    newWatchlistInput.setError(null)
                    message.text = snack.text
                } else {
                    newWatchlistInput.setError(snack.text)
                }
            }
        }
        launchOnStart {
            subscription.feedbackFlow.collect { feedback ->
                BaseUIUtil.showMessageSnackbar(requireActivity(), requireActivity().window.decorView, feedbackText(feedback), true)
                // Listeners registered under subscriptionName get the updated watchlist IDs under
                // UPDATED_IDS; the IDs are copied into an ArrayList so the bundle can store them.
                parentFragmentManager.setFragmentResult(subscriptionName, bundleOf(UPDATED_IDS to ArrayList(feedback.updatedWatchlistIdList)))
                // The sheet closes after every feedback emission, whether watchlists were added or
                // removed.
                dismiss()
            }
        }
    }

    private fun saveSelectedPages(subscription: AddToWatchlistsSubscription) {
        // Only checkedState 1 counts as selected; any other state goes to the unselected list.
        // Rows whose localId matches no page are dropped by mapNotNull.
        val selected = pagesAdapter.currentList.filter { it.checkedState == 1 }.mapNotNull { subscription.getPageByLocalId(it.localId) }
        val unselected = pagesAdapter.currentList.filter { it.checkedState != 1 }.mapNotNull { subscription.getPageByLocalId(it.localId) }
        subscription.saveSelection(selected, unselected)
    }

    /**
     * Added wins over removed. For example, addedCnt 2 and removedCnt 1 give the "added" text,
     * while 0 and 0 give only the title.
     */
    private fun feedbackText(feedback: AddToWatchlistsSubscription.WatchlistUpdateFeedbackModel): String = when {
        feedback.addedCnt > 0 -> getString(R.string.X_ADDED_TO_WATCHLIST, feedback.lastUpdatedWatchlistTitle)
        feedback.removedCnt > 0 -> getString(R.string.X_REMOVED_FROM_WATCHLIST, feedback.lastUpdatedWatchlistTitle)
        else -> feedback.lastUpdatedWatchlistTitle
    }

    /**
     * repeatOnLifecycle cancels the block when the view drops below STARTED and runs it again on
     * the next start. Each collector therefore resubscribes and gets the current state after the
     * sheet returns to the foreground.
     */
    private fun launchOnStart(block: suspend () -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { block() }
        }
    }

    companion object {
        private const val TAG = "AddToWatchlistsBottomSheetDialogFragment"
        private const val ITEMS = "ITEMS"
        private const val PREFER_EXISTING = "PREFER_EXISTING"
        private const val ALLOW_EXISTING_ONLY = "ALLOW_EXISTING_ONLY"
        private const val ALLOW_NEW_WATCHLIST_MODE = "ALLOW_NEW_WATCHLIST_MODE"
        private const val ONLY_ONE_PAGE = "ONLY_ONE_PAGE"
        private const val INITIAL_NAME = "INITIAL_NAME"
        private const val EXCLUDED_PAGE_ID = "EXCLUDED_PAGE_ID"
        private const val ALLOW_CREATE = "ALLOW_CREATE"
        private const val MULTI_SELECT = "MULTI_SELECT"
        const val UPDATED_IDS = "UPDATED_IDS"

        /**
         * Opens the sheet for the contracts unless one is already open. Items are persistent
         * quote items; anything else in the list is skipped.
         */
        @JvmStatic
        @JvmOverloads
        fun show(
            quotes: List<*>,
            fm: FragmentManager,
            preferExistingWatchlist: Boolean = false,
            allowExistingOnly: Boolean = false,
            initialWatchlistNameForNew: String? = null,
            allowNewWatchlistMode: Boolean = true,
            onlyOnePage: Boolean = false,
            allowCreate: Boolean = true,
            excludedPageId: String? = null,
            isMultiSelect: Boolean = false
        ) {
            // The TAG lookup stops a second sheet from opening while one is shown; such a call
            // returns without any result.
            if (fm.findFragmentByTag(TAG) != null) {
                return
            }
            // Items that are not QuotePersistentItem are dropped; if none are left, the sheet
            // opens with an empty item list.
            val keys = ArrayList(quotes.filterIsInstance<QuotePersistentItem>().map { it.serialize() })
            val fragment = AddToWatchlistsBottomSheetDialogFragment()
            fragment.arguments = bundleOf(
                ITEMS to keys,
                PREFER_EXISTING to preferExistingWatchlist,
                ALLOW_EXISTING_ONLY to allowExistingOnly,
                ALLOW_NEW_WATCHLIST_MODE to allowNewWatchlistMode,
                ONLY_ONE_PAGE to onlyOnePage,
                INITIAL_NAME to initialWatchlistNameForNew,
                EXCLUDED_PAGE_ID to excludedPageId,
                ALLOW_CREATE to allowCreate,
                MULTI_SELECT to isMultiSelect
            )
            fragment.show(fm, TAG)
        }

        /**
         * showDialog, add and showQuotes all open the sheet with every option left at its default.
         */
        @JvmStatic
        fun showDialog(symbols: List<*>, fm: FragmentManager) = show(symbols, fm)

        @JvmStatic
        fun add(symbols: List<*>, fm: FragmentManager) = show(symbols, fm)

        @JvmStatic
        fun showQuotes(quotes: List<QuotePersistentItem>, fm: FragmentManager) = show(quotes, fm)

        /**
         * All options on: existing watchlists and a new one, both selectable.
         */
        @JvmStatic
        fun showQuotesFull(quotes: List<QuotePersistentItem>, fm: FragmentManager) =
            show(quotes, fm, allowNewWatchlistMode = true, allowCreate = true)

        /**
         * Keeps all defaults except multi-select, which the caller chooses.
         */
        @JvmStatic
        fun showQuotesDefaults(quotesToAdd: List<QuotePersistentItem>, fm: FragmentManager, isMultiSelect: Boolean) =
            show(quotesToAdd, fm, isMultiSelect = isMultiSelect)

        /**
         * The sheet has no price alert entry, so showPriceAlertCTA does not change it.
         */
        @JvmStatic
        fun showQuotesWithOptions(
            quotes: List<QuotePersistentItem>,
            fragmentManager: FragmentManager,
            showPriceAlertCTA: Boolean,
            selectNewWatchlistByDefault: Boolean,
            defaultNewWatchlistName: String?
        ) = show(
            quotes,
            fragmentManager,
            preferExistingWatchlist = selectNewWatchlistByDefault,
            initialWatchlistNameForNew = defaultNewWatchlistName,
            isMultiSelect = quotes.size > 1
        )
    }
}
