/*
 * Shows the transfers page as a list of buttons fed by a TransfersViewModel taken from the host
 * activity, and turns each tapped button's action type into a navigation step. The view model must
 * be assigned, in onCreateGuarded2, before createContentView runs. createContentView builds the
 * adapter and RecyclerView in setupViews, then observes the loading and items LiveData against the
 * view lifecycle, since observeViewModel reads both the lateinit view model and the adapter.
 * onDestroyView detaches and drops the adapter. No data subscription is used: createSubscription
 * returns the null subscription.
 */
package atws.activity.transfers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.activity.deposit.DepositBottomSheetFragment
import atws.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment
import atws.activity.lorvavia.depositcheck.LorvaViaCheckActivity
import atws.activity.transfers.ITransfersPageItem.ActionType.*
import atws.app.R
import atws.impact.converter.ImpactCurrencyConverterActivity
import atws.impact.navigation.HSBCDepositDialogFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.transactionhistory.TransactionHistoryIntentBuilder
import atws.shared.transactionhistory.TransactionHistoryMode
import atws.shared.transactionhistory.TransactionHistoryPageType
import atws.shared.ui.BadgeItemDecoration
import atws.shared.ui.BadgePlacement
import app.decor.DividerDecoration
import links.LinkType
import app.sso.SsoAuthenticator
import utils.OrderUiUtils

class TransfersPageFragment : BaseFragment<BaseSubscription>() {
    /**
     * Obtained with the activity as owner, so other fragments of the same activity asking the same
     * way share this instance.
     */
    lateinit var transfersPageViewModel: TransfersViewModel
    /**
     * Nullable so onDestroyView can release it; item updates arriving afterwards are dropped by
     * the safe call in observeViewModel.
     */
    private var transfersAdapter: TransfersButtonsAdapter? = null

    lateinit var transfersButtonsRecyclerView: RecyclerView
    lateinit var permissionsLoadingProgressBar: ProgressBar

    /**
     * Must assign the view model before createContentView calls observeViewModel, which reads the
     * lateinit property.
     */
    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        initViewModel()
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val contentView = inflater.inflate(R.layout.transfers_page_fragment, container, false)

        setupViews(contentView)
        observeViewModel()
        return contentView
    }

    /**
     * Clears the RecyclerView's adapter reference as well as this field so neither keeps the other
     * alive past the view.
     */
    override fun onDestroyView() {
        transfersButtonsRecyclerView.adapter = null
        transfersAdapter = null
        super.onDestroyView()
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): BaseSubscription = BaseSubscription.NULL_SUBSCRIPTION

    override fun getSubscriptionName() = "TransfersPageFragment"

    /**
     * gap is in pixels and becomes the start inset of every divided item.
     */
    internal fun createSpacingDecoration(context: Context, gap: Int) =
        DividerDecoration(ItemDecorationConfig(gap), context)

    /**
     * Does nothing when the fragment has no activity.
     */
    fun onTransferButtonClicked(transfersButton: TransfersButton) {
        activity?.let { activity ->
            when (transfersButton.actionType) {
                DEPOSIT_FUNDS -> SsoAuthenticator.openLink(activity, LinkType.DEPOSIT)
                DEPOSIT_FUNDS_HSBC -> DepositBottomSheetFragment.show(activity)
                DEPOSIT_FUNDS_HSBC_NO_UAR -> HSBCDepositDialogFragment.show(
                    activity.supportFragmentManager
                )

                WITHDRAW_FUNDS -> SsoAuthenticator.openLink(activity, LinkType.WITHDRAW)
                DEPOSIT_CHECK -> LorvaViaCheckActivity.start(activity, true)
                // Opens the crypto deposit link, then clears the pending flag. Only when that flag
                // actually changed are decorations invalidated, so the badge decoration asks
                // isDepositCryptoItemAt again and stops drawing the badge.
                DEPOSIT_CRYPTO -> {
                    OrderUiUtils.handleLinkDescriptor(TransfersViewModel.depositCryptoLink)
                    val isUpdated = transfersPageViewModel.consumeDepositCryptoPending()
                    if (isUpdated) {
                        // Redraw the badge decorations
                        transfersButtonsRecyclerView.invalidateItemDecorations()
                    }
                }

                INTERNAL_TRANSFER -> OrderUiUtils.handleLinkDescriptor(TransfersViewModel.internalFundsTransferLink)
                CONVERT_CURRENCY -> ConvertOrCloseCurrencyBottomSheetFragment.showDialog(
                    activity.supportFragmentManager,
                    activity,
                    "Transfers"
                )

                CONVERT_CURRENCY_GT -> ImpactCurrencyConverterActivity.start(activity)
                TRANSFER_POSITIONS -> OrderUiUtils.handleLinkDescriptor(TransfersViewModel.transferPositionsLink)
                TRANSFER_CRYPTO -> OrderUiUtils.handleLinkDescriptor(TransfersViewModel.cryptoTransfersLink)
                TRANSFER_HISTORY -> {
                    // Opens transaction history in transfer-history mode, not in the root
                    // container and not transparent.
                    val intent = TransactionHistoryIntentBuilder(TransactionHistoryPageType.TRANSACTIONS)
                        .setMode(TransactionHistoryMode.TRANSFER_HISTORY)
                        .setOpenInRootContainer(false)
                        .setTransparent(false)
                        .build(activity)
                    activity.startActivity(intent)
                }
            }
        }
    }

    fun initViewModel() {
        // With no activity the property stays unassigned, and the later read in observeViewModel
        // throws UninitializedPropertyAccessException.
        activity?.let {
            transfersPageViewModel = ViewModelProvider(it).get(TransfersViewModel::class.java)
        }
    }

    fun observeViewModel() {
        // Observing with viewLifecycleOwner removes observers with the view, so recreating the
        // view does not stack duplicate observers.
        transfersPageViewModel.loading.observe(viewLifecycleOwner, this::setLoadingState)
        transfersPageViewModel.items.observe(viewLifecycleOwner) { transfers ->
            transfersAdapter?.submitItems(transfers)
        }
    }

    fun setupViews(contentView: View) {
        transfersAdapter = TransfersButtonsAdapter(this::onTransferButtonClicked)
        transfersButtonsRecyclerView = contentView.findViewById(R.id.rvTransfersButtons)
        transfersButtonsRecyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = transfersAdapter
            // The spacing decoration is optional, while the badge decoration below is always
            // added.
            if (!TransfersViewModel.isSpacingDisabled()) {
                addItemDecoration(
                    createSpacingDecoration(
                        context,
                        resources.getDimensionPixelSize(R.dimen.nav_m)
                    )
                )
            }
            // The lambda queries the view model at draw time, so badge state follows the view
            // model without rebuilding the decoration.
            addItemDecoration(
                BadgeItemDecoration(context, BadgePlacement.INSIDE) { position ->
                    transfersPageViewModel.isDepositCryptoItemAt(position)
                }
            )
        }

        permissionsLoadingProgressBar = contentView.findViewById(R.id.progressBar)
    }

    /**
     * The progress bar and the list always get opposite visibilities.
     */
    fun setLoadingState(isLoading: Boolean) {
        permissionsLoadingProgressBar.visibility = if (!isLoading) View.VISIBLE else View.GONE
        transfersButtonsRecyclerView.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Gives every item a start inset of pointGap and no end inset, with a divider before every
     * item except the first. For three items, dividers sit at positions 1 and 2.
     */
    class ItemDecorationConfig(private val pointGap: Int) :
        DividerDecoration.DividerProvider {

        override fun getStartInset(position: Int): Int = pointGap

        override fun getEndInset(position: Int): Int = 0

        override fun hasDividerAt(position: Int): Boolean = position != 0
    }
}
