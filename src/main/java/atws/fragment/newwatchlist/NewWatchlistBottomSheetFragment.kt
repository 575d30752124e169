/*
 * Shows a bottom sheet where the user types a name and saves it as a new watchlist, using a
 * NewWatchlistSubscription built from the fragment's arguments. showSheet adds the sheet under a
 * fixed tag and passes whether it was opened from the manage-watchlist screen. onViewCreated wires
 * the text input, the save button and the manage-watchlist button, then collects the
 * subscription's result while the view is started. Each non-null result is cleared, then shown in
 * a snackbar; on success the sheet posts an empty fragment result to its parent manager and
 * closes.
 */
package atws.fragment.newwatchlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import atws.app.R
import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity
import atws.activity.ccpcloud.WatchlistLibraryWebAppSubscription
import atws.activity.quotes.managewatchlist.ManageWatchlistsActivity
import atws.fragment.addtowatchlists.AddToWatchlistsHelper
import atws.shared.activity.base.BaseSubscription
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr
import atws.shared.util.BaseUIUtil
import atws.ui.TwsBottomSheetDialogFragmentWithSubscription
import control.AllowedFeatures
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import textinput.TextInputConfig
import textinput.TextInputViewHolder
import utils.OrderUiUtils
import app.watchlist.sheet.NewWatchlistSubscription

class NewWatchlistBottomSheetFragment : TwsBottomSheetDialogFragmentWithSubscription<NewWatchlistSubscription>() {

    override fun createSubscription(key: BaseSubscription.SubscriptionKey): NewWatchlistSubscription {
        // requireArguments throws if the fragment was created without arguments; showSheet always
        // sets them, and getBoolean yields false if the key is absent.
        val args = requireArguments()
        return NewWatchlistSubscription(
            key,
            args.getBoolean("IS_OPENED_FROM_MANAGE_WATCHLIST_SCREEN")
        )
    }

    override fun createContentView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_new_watchlist, viewGroup, false)
    }

    /**
     * Same string as the tag checked and used in showSheet.
     */
    override fun getSubscriptionName(): String = "NewWatchlistBottomSheetFragment"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val container = view.requireViewById<View>(R.id.container).apply {
            setOnClickListener { onContainerClick(it) }
        }
        val textInputViewHolder = TextInputViewHolder(view.requireViewById(R.id.textInputViewHolder)).apply {
            applyConfig(
                TextInputConfig.createLimitedInput(
                    requireActivity(),
                    ::hideKeyboardAndUnit
                )
            )
        }
        val btnOpenManageWatchlist = view.requireViewById<Button>(R.id.btnOpenManageWatchlist).apply {
            // Read once at view creation, so the click handler uses this value even if the feature
            // state changes later.
            val isGlobalTrader = AllowedFeatures.isGlobalTrader()
            setOnClickListener { onOpenManageWatchlistClick(isGlobalTrader) }
            // Hidden when the subscription auto-adds, or when a non-global trader is not allowed
            // to add to watchlists; otherwise shown.
            visibility =
                if (subscription().isAutoAdd() || (!isGlobalTrader && !AddToWatchlistsHelper.canAddToWatchlists())) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
        }
        view.requireViewById<Button>(R.id.btnSave).apply {
            setOnClickListener { onSaveClick(textInputViewHolder, it) }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED and is restarted each time
            // it returns to that state.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                val isWorkingStateFlow = subscription().result
                isWorkingStateFlow.collectLatest {
                    if (it != null) {
                        // The result is cleared before it is handled, so it is consumed once
                        // rather than left in place for later collection.
                        subscription().clearResult()
                        hideKeyboardAndUnit()
                        textInputViewHolder.setError(null)
                        if (it.isSuccess) {
                            // Success goes to the activity's coordinator because the sheet is
                            // dismissed right after, which would take a snackbar anchored in the
                            // sheet with it.
                            BaseUIUtil.showMessageSnackbar(
                                requireActivity(),
                                requireActivity().requireViewById<View>(R.id.coordinator),
                                it.message,
                                true
                            )
                            // The result key is the subscription name, so a listener in the parent
                            // registered under that key learns a watchlist was created.
                            parentFragmentManager.setFragmentResult(subscriptionName, bundleOf())
                            dismiss()
                        } else {
                            // Failure is shown inside the sheet's container, which stays open so
                            // the user can edit the name and retry.
                            BaseUIUtil.showMessageSnackbar(
                                container.context,
                                container,
                                it.message,
                                false
                            )
                        }
                    }
                }
            }
        }
    }

    private fun onOpenManageWatchlistClick(isGlobalTrader: Boolean) {
        // Nothing happens, not even dismiss, when the fragment is no longer attached to an
        // activity.
        activity?.apply {
            if (isGlobalTrader) {
                ManageWatchlistsActivity.start(this)
            } else {
                // Non-global traders go to the web watchlist library instead, opened on the user
                // tab.
                startActivity(
                    WatchlistLibraryWebAppActivity.createIntent(
                        this,
                        WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_MONITOR,
                        WatchlistToCcpStorageMgr.LibraryTab.USER
                    )
                )
            }
            dismiss()
        }
    }

    private fun onSaveClick(textInputViewHolder: TextInputViewHolder, clickedView: View) {
        OrderUiUtils.clearFocusOf(activity, clickedView)
        // Only the raw text is passed; whether saving succeeded arrives later through the result
        // flow collected in onViewCreated.
        subscription().addToWatchlist(textInputViewHolder.inputText())
    }

    private fun onContainerClick(clickedView: View) {
        OrderUiUtils.clearFocusOf(activity, clickedView)
    }

    private fun hideKeyboardAndUnit() {
        OrderUiUtils.clearFocusOf(activity, view)
    }

    companion object {
        @JvmStatic
        fun showSheet(
            fragmentManager: FragmentManager,
            isOpenedFromManageWatchlistScreen: Boolean
        ) {
            // Skips creating a second sheet when one with this tag is already in the manager, for
            // example after a repeated tap.
            if (fragmentManager.findFragmentByTag("NewWatchlistBottomSheetFragment") == null) {
                val fragment = NewWatchlistBottomSheetFragment()
                fragment.arguments = bundleOf(
                    "IS_OPENED_FROM_MANAGE_WATCHLIST_SCREEN" to isOpenedFromManageWatchlistScreen
                )
                fragment.show(fragmentManager, "NewWatchlistBottomSheetFragment")
            }
        }
    }
}
