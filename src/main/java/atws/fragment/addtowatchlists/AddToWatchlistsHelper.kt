package atws.fragment.addtowatchlists

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentManager
import app.quote.QuotePersistentItem
import app.quotes2.QuotesPageTracker
import atws.activity.main.RootContainerActivity
import atws.activity.navmenu.NavMenuHandler
import atws.activity.quotes.simplified.WatchlistSelectorFragment
import atws.app.R
import com.google.android.material.snackbar.Snackbar
import control.Control
import control.EventContractData
import control.Record
import resources.StringResources
import session.ActiveSession
import app.attrs.Client

/**
 * Helper object for adding quotes to watchlists.
 */
object AddToWatchlistsHelper {

    /**
     * Checks if the user is logged in and the watchlist feature is enabled.
     */
    @JvmStatic
    fun canAddToWatchlists(): Boolean {
        // The feature flag is read only when the user is logged in; either failing gives false.
        val isLoggedIn = Control.getInstance().userState().isLoggedIn()
        return isLoggedIn && Control.getInstance().authStore.isCcpWatchlistAllowed
    }

    /**
     * Opens the add-to-watchlists UI for a record. For an event contract with both outcome
     * contracts a choice dialog for the YES and NO outcomes is shown, otherwise the bottom sheet.
     *
     * @param record              The record to add.
     * @param fragmentManager     The FragmentManager to use for showing dialogs.
     * @param context             The context to use.
     * @param quotePersistentItem The persistent item of the instrument.
     * @param isMulti             Whether this is a multi-select operation.
     */
    @JvmStatic
    fun addRecordToWatchlists(
        record: Record,
        fragmentManager: FragmentManager,
        context: Context,
        quotePersistentItem: QuotePersistentItem,
        isMulti: Boolean
    ) {
        val yesCombo = record.yesContract
        val noCombo = record.noContract
        val isBinary = record.isEventContract()

        // The choice dialog needs both outcome contracts. An event contract missing either one
        // falls back to the bottom sheet with the given item, as any other record does.
        if (!isBinary || yesCombo == null || noCombo == null) {
            AddToWatchlistsBottomSheetDialogFragment.showQuotesDefaults(
                quotesToAdd = listOf(quotePersistentItem),
                fm = fragmentManager,
                isMultiSelect = isMulti
            )
        } else {
            // Each outcome becomes its own persistent item carrying its side, so YES and NO can be
            // picked separately. isMulti does not reach the choice dialog.
            val yesItem = QuotePersistentItem.QuotePersistentItemBuilder(yesCombo)
                .setEventTrading(true)
                .setEcSide(EventContractData.Side.YES)
                .build()
            val noItem = QuotePersistentItem.QuotePersistentItemBuilder(noCombo)
                .setEventTrading(true)
                .setEcSide(EventContractData.Side.NO)
                .build()
            val outcomes = listOf(yesItem, noItem)
            AddToWatchlistChoiceDialog.showDialog(outcomes, context, fragmentManager)
        }
    }

    /**
     * Shows a snackbar with a "View" action to navigate to a watchlist.
     *
     * @param activity       The activity context.
     * @param anchor         The view to anchor the snackbar to.
     * @param message        The message to display.
     * @param pageIndex      The index of the page to open.
     * @param onViewClicked  An optional callback to execute when the action is clicked.
     * @param showIfNeeded   The action is only added if pageIndex is valid and showIfNeeded is true.
     * @return The created Snackbar instance.
     */
    @JvmStatic
    fun showWatchlistSnackbar(
        activity: Activity,
        anchor: View,
        message: String,
        pageIndex: Int,
        onViewClicked: (() -> Unit)? = null,
        showIfNeeded: Boolean = true
    ): Snackbar =
        Snackbar.make(anchor, message, Snackbar.LENGTH_SHORT)
            .apply {
                // A negative pageIndex, or showIfNeeded false, still shows the snackbar, only
                // without the View action.
                if (pageIndex > -1 && showIfNeeded) {
                    setAction(StringResources.getString(R.string.VIEW_WATCHLIST)) {
                        onViewWatchlistClicked(onViewClicked, activity, pageIndex, it)
                    }
                }
            }
            .also { it.show() }

    /**
     * Handles the click event of the "View" action in a watchlist snackbar.
     */
    private fun onViewWatchlistClicked(
        onViewClicked: (() -> Unit)?,
        activity: Activity,
        pageIndex: Int,
        view: View
    ) {
        when {
            // A supplied callback replaces the default navigation entirely, so no intent is opened
            // and pageIndex is unused.
            onViewClicked != null -> onViewClicked()
            else -> {
                // The extras pick WatchlistSelectorFragment as the root screen and pass the page
                // index to open.
                val intent = Intent(activity, RootContainerActivity::class.java).apply {
                    putExtra("atws.root.fragment", WatchlistSelectorFragment::class.java)
                    putExtra("open_in_root", true)
                    putExtra("atws.form.quotes.watchlist_page_index", pageIndex)
                }
                NavMenuHandler.openIntent(activity, intent)
            }
        }
    }

    /**
     * Returns an error message for an unusable new watchlist name, or null if it can be used.
     */
    fun validateWatchlistName(name: String?): String? {
        return when {
            // Null, empty and whitespace-only names are rejected before any storage lookup.
            name.isNullOrBlank() -> {
                StringResources.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY)
            }
            else -> {
                val session = ActiveSession.getPersistentStore()
                // With no storage session the page list is empty, so no duplicate can be found.
                val pages = session?.quotePages() ?: emptyList()
                when {
                    // The duplicate test is an exact, case-sensitive match, and it is reported
                    // before the page limit.
                    pages.any { it.pageName() == name } -> {
                        StringResources.getString(R.string.PAGE_NAME_ALREADY_USED)
                    }
                    // The limit counts every quote page, not only watchlists, and reaching
                    // maxPages exactly already rejects.
                    pages.size >= QuotesPageTracker.maxPages -> {
                        StringResources.getString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED)
                    }
                    else -> null // No error
                }
            }
        }
    }
}
