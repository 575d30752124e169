/*
 * Builds the transfers page's action list and publishes it through LiveData. Construction calls
 * refreshState, which reads account, auth and app flags at once, then launches a coroutine that
 * asks LinksCache which of eight link descriptors are available. LinksAvailabilityCallback turns a
 * cache or server reply into a descriptor-to-Boolean map. When that lookup ends, the access-right
 * flags are read and addTopActions then addSecondaryActions fill one list, which is posted to
 * items. Most buttons depend both on the flags and on isLinkAvailable, so the list must be built
 * only after linkAvailability is set.
 */
package atws.activity.transfers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import atws.app.R
import atws.shared.app.BaseClient
import atws.shared.app.HsbcFeatureManager
import atws.shared.transactionhistory.TransactionHistoryPageType
import control.AppType
import control.Control
import control.LinksCache
import kotlin.coroutines.resume
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import links.LinkAvailabilityListener
import links.LinkInfo
import links.LinkType
import links.LinksDescriptor
import permissions.PermissionChecker
import resources.StringResources
import app.attrs.Client
import uar.UserAccessRight
import utils.AccessUtils

/**
 * Builds the transfers page list. Flags are read once, in init (the access rights once the link
 * lookup has ended), and the list is published only after link availability has been looked up.
 */
class TransfersViewModel : ViewModel() {
    companion object {
        private val financialInboundRight = UserAccessRight.FINANCIAL_INBOUND
        private val financialOutboundRight = UserAccessRight.FINANCIAL_OUTBOUND
        private val internalFundsRight = UserAccessRight.INTERNAL_FUNDS
        private val positionTransfersRight = UserAccessRight.POSITION_TRANSFERS
        val transferFundsDepositLink = LinksDescriptor.TRANSFER_FUNDS_DEPOSIT
        val transferFundsWithdrawalLink = LinksDescriptor.TRANSFER_FUNDS_WITHDRAWAL
        val fundDepositLink = LinksDescriptor.FUND_DEPOSIT
        val fundWithdrawLink = LinksDescriptor.FUND_WITHDRAW
        val internalFundsTransferLink = LinksDescriptor.FUNDS_TRANSFER_INTERNAL
        val transferPositionsLink = LinksDescriptor.TRANSFER_POSITIONS
        val cryptoTransfersLink = LinksDescriptor.CRYPTO_TRANSFERS
        val depositCryptoLink = LinksDescriptor.DEPOSIT_CRYPTO
        /**
         * Both app checks are evaluated once, when the companion is initialised, so they stay
         * fixed for the process; isAtws also picks the convert currency icon and action type.
         */
        val isAtws = AppType.currentApp() == AppType.ATWS
        private val isHsbc = AppType.currentApp() == AppType.HSBC

        /** The HSBC transfers page shows its buttons without spacing between them. */
        @JvmStatic
        fun isSpacingDisabled() = isHsbc
    }

    // Enablement flags, computed in refreshState()
    var canTransferPositions = false
    var canCrypto = false
    /**
     * canDepositFunds, canWithdrawFunds, canInternalTransfer and hasPositionTransfersRight stay
     * false until the link lookup has ended, since only the finally block in refreshState sets
     * them.
     */
    var canDepositFunds = false
    var canWithdrawFunds = false
    var canInternalTransfer = false
    var hasPositionTransfersRight = false
    var hasFinancialAccount = false
    var isDepositCheckEnabled = false
    /**
     * Set only by refreshDepositCryptoPending, which addSecondaryActions also calls, from the
     * DEPOSIT_CRYPTO feature hint.
     */
    var depositCryptoPending = false
    var transactionHistoryEnabled = false
    var convertCurrencyEnabled = false

    // The resulting UI model
    private val mutableItems = MutableLiveData<List<ITransfersPageItem>>()
    /**
     * False when the refresh starts, true once the lookup has ended and the list is being built;
     * onCleared sets it back to false.
     */
    private val mutableLoading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean>
        get() = mutableLoading
    val items: LiveData<List<ITransfersPageItem>>
        get() = mutableItems

    /**
     * Starts empty, so isLinkAvailable answers false for every descriptor until the lookup result
     * replaces this map.
     */
    private var linkAvailability: Map<LinksDescriptor, Boolean> = LinkedHashMap()

    init {
        refreshState()
    }

    // --------------- Public functions ---------------

    fun consumeDepositCryptoPending(): Boolean {
        val introManager = BaseClient.getInstance().getFeatureHints()
        return if (depositCryptoPending) {
            // consume intro
            introManager.markShown("DEPOSIT_CRYPTO")
            refreshDepositCryptoPending()
            true
        } else {
            false
        }
    }

    fun refreshDepositCryptoPending() {
        depositCryptoPending = BaseClient.getInstance().getFeatureHints().shouldShow("DEPOSIT_CRYPTO")
    }

    /**
     * Adds at most one row, with null for a hidden button. On HSBC the deposit button follows
     * financial access alone, and its action type records whether the inbound right and fund
     * deposit link are both present: with access but no right it becomes
     * DEPOSIT_FUNDS_HSBC_NO_UAR. Elsewhere each button needs its right and its own transfer link.
     */
    fun addTopActions(list: ArrayList<ITransfersPageItem>) {
        // ----- TOP row buttons -----
        var depositType: ITransfersPageItem.ActionType
        val withdrawType: ITransfersPageItem.ActionType
        val showDeposit: Boolean
        val showWithdraw: Boolean

        if (isHsbc) {
            depositType = ITransfersPageItem.ActionType.DEPOSIT_FUNDS
            withdrawType = ITransfersPageItem.ActionType.WITHDRAW_FUNDS
            if (HsbcFeatureManager.hasFinancialAccess()) {
                showDeposit = true
                depositType = if (canDepositFunds && isLinkAvailable(fundDepositLink)) {
                    ITransfersPageItem.ActionType.DEPOSIT_FUNDS_HSBC
                } else {
                    ITransfersPageItem.ActionType.DEPOSIT_FUNDS_HSBC_NO_UAR
                }
            } else {
                showDeposit = false
            }
            // The HSBC withdraw button does not look at canWithdrawFunds; it relies on the HSBC
            // outbound check plus the fund withdraw link.
            showWithdraw = HsbcFeatureManager.canSendFinancialOutbound() && isLinkAvailable(fundWithdrawLink)
        } else {
            depositType = ITransfersPageItem.ActionType.DEPOSIT_FUNDS
            withdrawType = ITransfersPageItem.ActionType.WITHDRAW_FUNDS
            showDeposit = canDepositFunds && isLinkAvailable(transferFundsDepositLink)
            showWithdraw = canWithdrawFunds && isLinkAvailable(transferFundsWithdrawalLink)
        }

        val deposit = if (showDeposit) {
            TransfersButton(
                StringResources.getString(R.string.DEPOSIT_FUNDS),
                R.drawable.ic_download,
                depositType,
            )
        } else null

        val withdraw = if (showWithdraw) {
            TransfersButton(
                StringResources.getString(R.string.WITHDRAW_FUNDS),
                R.drawable.ic_upload,
                withdrawType,
            )
        } else null
        // With both buttons hidden no row is added, so the list may begin directly with secondary
        // items.
        if (deposit != null || withdraw != null) {
            list.add(TransfersTopActionsRow(deposit, withdraw))
        }
    }

    /**
     * Appends items in a fixed order: history, internal transfer, check deposit, positions, crypto
     * deposit, crypto transfer, currency conversion. The pending hint is re-read first so
     * isDepositCryptoItemAt matches the list being built.
     */
    fun addSecondaryActions(list: ArrayList<ITransfersPageItem>) {
        refreshDepositCryptoPending()
        // ----- SECONDARY ACTIONS -----
        if (transactionHistoryEnabled) {
            val txHistoryButton = TransfersButton(
                StringResources.getString(R.string.TRANSFER_STATUS_HISTORY),
                R.drawable.ic_transactions,
                ITransfersPageItem.ActionType.TRANSFER_HISTORY,
            )
            list.add(TransfersActionItem(txHistoryButton))
        }
        if (canInternalTransfer && hasFinancialAccount && isLinkAvailable(internalFundsTransferLink)) {
            val b = TransfersButton(
                StringResources.getString(R.string.INTERNAL_TRANSFER),
                R.drawable.ic_transfer_internal,
                ITransfersPageItem.ActionType.INTERNAL_TRANSFER,
            )
            list.add(TransfersActionItem(b))
        }
        // Needs the inbound right and isDepositCheckEnabled, which is true only on ATWS while a
        // connection can be made; no link is checked.
        if (canDepositFunds && isDepositCheckEnabled) {
            val b = TransfersButton(
                StringResources.getString(R.string.DEPOSIT_CHECK),
                R.drawable.ic_deposit_check, ITransfersPageItem.ActionType.DEPOSIT_CHECK,
            )
            list.add(TransfersActionItem(b))
        }
        // Both crypto buttons are nested here, so without the position transfers right they stay
        // hidden even when canCrypto is true.
        if (hasPositionTransfersRight) {
            if (canTransferPositions && isLinkAvailable(transferPositionsLink)) {
                val b = TransfersButton(
                    StringResources.getString(R.string.TRANSFER_POSITIONS),
                    R.drawable.ic_transfer_positions,
                    ITransfersPageItem.ActionType.TRANSFER_POSITIONS,
                )
                list.add(TransfersActionItem(b))
            }
            if (canCrypto && isLinkAvailable(depositCryptoLink)) {
                val b = TransfersButton(
                    StringResources.getString(R.string.DEPOSIT_CRYPTO),
                    R.drawable.ic_download, ITransfersPageItem.ActionType.DEPOSIT_CRYPTO,
                )
                list.add(TransfersActionItem(b))
            }
            if (canCrypto && isLinkAvailable(cryptoTransfersLink)) {
                val b = TransfersButton(
                    StringResources.getString(R.string.TRANSFER_TO_CRYPTO_PLUS),
                    R.drawable.ic_crypto, ITransfersPageItem.ActionType.TRANSFER_CRYPTO,
                )
                list.add(TransfersActionItem(b))
            }
        }

        if (convertCurrencyEnabled) {
            // on ATWS the convert currency button is hidden when a financial account is selected
            if (!isAtws || !hasFinancialAccount) {
                // Outside ATWS the button is added whenever conversion is allowed, with the plain
                // icon and CONVERT_CURRENCY_GT.
                val b = TransfersButton(
                    StringResources.getString(R.string.CONVERT_CURRENCIES),
                    if (isAtws) {
                        R.drawable.ic_convert_currency_alt
                    } else {
                        R.drawable.ic_convert_currency
                    },
                    if (isAtws) {
                        ITransfersPageItem.ActionType.CONVERT_CURRENCY
                    } else {
                        ITransfersPageItem.ActionType.CONVERT_CURRENCY_GT
                    },
                )
                list.add(TransfersActionItem(b))
            }
        }
    }

    /**
     * An unpublished list, an index out of range or a non-action item such as the top row gives
     * false. Example: with the top row at 0 and history at 1, position 0 is false, and the crypto
     * deposit item answers true only while depositCryptoPending holds.
     */
    fun isDepositCryptoItemAt(flatPosition: Int): Boolean {
        val current = mutableItems.value ?: return false
        val item = current.getOrNull(flatPosition)
        val action = item as? TransfersActionItem ?: return false
        return action.button.actionType == ITransfersPageItem.ActionType.DEPOSIT_CRYPTO && depositCryptoPending
    }

    override fun onCleared() {
        mutableLoading.value = false
        super.onCleared()
    }

    private fun refreshState() {
        mutableLoading.value = false
        canTransferPositions = Client.getInstance2().isPositionTransfersAllowed()
        val hasCryptoRight = Control.instance.authStore.isCryptoAllowed()
        canCrypto = hasCryptoRight && Control.instance.authStore.isCryptoEnabled()
        // A missing selected account makes all three checks false; any one enabled flag is enough.
        hasFinancialAccount = Control.instance.selectedAccount()?.isFinancialAccount == true ||
            Control.instance.selectedAccount()?.isFinancialInboundEnabled == true ||
            Control.instance.selectedAccount()?.isFinancialOutboundEnabled == true
        isDepositCheckEnabled = Client.getInstance2().canConnectNow() && isAtws
        transactionHistoryEnabled = TransactionHistoryPageType.TRANSACTIONS.enabled()
        convertCurrencyEnabled = AccessUtils.isMobileAllowed()
        viewModelScope.launch {
            try {
                // If the lookup throws, the exception surfaces at await, linkAvailability keeps
                // its empty initial map, and the finally block still builds and posts a list in
                // which all link-gated buttons are left out.
                linkAvailability = async {
                    loadLinksAvailability(
                        listOf(
                            internalFundsTransferLink,
                            transferPositionsLink,
                            cryptoTransfersLink,
                            depositCryptoLink,
                            transferFundsDepositLink,
                            transferFundsWithdrawalLink,
                            fundDepositLink,
                            fundWithdrawLink,
                        ),
                    )
                }.await()
            } finally {
                mutableLoading.value = true
                // PermissionChecker answers from the access rights asked for at the login.
                canDepositFunds = PermissionChecker.hasRight(financialInboundRight)
                canWithdrawFunds = PermissionChecker.hasRight(financialOutboundRight)
                hasPositionTransfersRight = PermissionChecker.hasRight(positionTransfersRight)
                canInternalTransfer = PermissionChecker.hasRight(internalFundsRight)
                val list = ArrayList<ITransfersPageItem>()
                addTopActions(list)
                addSecondaryActions(list)
                mutableItems.postValue(list)
            }
        }
    }

    private fun isLinkAvailable(type: LinksDescriptor) = linkAvailability[type] == true


    /**
     * Groups the descriptors by link type, hands the set of types to requestMissingLinks with a
     * callback, and suspends until that callback delivers the map; without a callback it stays
     * suspended until the scope is cancelled.
     */
    suspend fun loadLinksAvailability(links: List<LinksDescriptor>): Map<LinksDescriptor, Boolean> {
        val linksMap = links.groupBy { it.linkType() }
        val linksMapFinal = linksMap.mapValues { it.value }
        return suspendCancellableCoroutine<Map<LinksDescriptor, Boolean>> { cont ->
            val cb = LinksAvailabilityCallback(linksMapFinal) {
                cont.resume(it)
            }
            LinksCache.instance().requestMissingLinks(linksMapFinal.keys, cb)
        }
    }

    /**
     * Bridges LinkAvailabilityListener events to the lookup's result; both listener methods
     * compute availability for every expected descriptor.
     */
    class LinksAvailabilityCallback(
        private val expectedLinksMap: Map<LinkType, List<LinksDescriptor>>,
        private val onAvailabilityResult: (Map<LinksDescriptor, Boolean>) -> Unit,
    ) :
        LinkAvailabilityListener {
        override fun onCacheUpdated(linkType: String?) {
            // availability is re-evaluated against the whole cache
            val linksFromCache = LinksCache.instance().cache()
            val availability = matchLinks(expectedLinksMap, linksFromCache)
            onAvailabilityResult(availability)
        }

        /**
         * Looks up each type's list under typeKey and marks a descriptor true only when some
         * LinkInfo there has the same linkId. Example: for a type with descriptors A and B whose
         * list holds only A's id, the result is A=true, B=false; a missing key or null list makes
         * both false.
         */
        private fun matchLinks(
            expectedLinks: Map<LinkType, List<LinksDescriptor>>,
            linksFromCache: Map<String?, List<LinkInfo>?>,
        ): Map<LinksDescriptor, Boolean> {
            val result = LinkedHashMap<LinksDescriptor, Boolean>()
            for ((key, value) in expectedLinks) {
                val actualLinksInfo = linksFromCache[key.typeKey()]
                (value).forEach { expectedInfo ->
                    result[expectedInfo] = actualLinksInfo?.any {
                        it.linkId() == expectedInfo.linkId()
                    } == true
                }
            }
            return result
        }

        /**
         * Matches against the server reply alone, not the cache, so types absent from the reply
         * come out false.
         */
        override fun onServerResponse(serverLinksResponse: Map<String?, List<LinkInfo>?>) {
            val resultMapAll = matchLinks(expectedLinksMap, serverLinksResponse)
            onAvailabilityResult(resultMapAll)
        }
    }
}
